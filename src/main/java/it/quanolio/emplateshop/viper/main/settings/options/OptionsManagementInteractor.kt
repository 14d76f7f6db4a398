/*
 * Provides data access for the options screen. Options are read from the locally stored current
 * user's shop, and deletions are posted to the shop API. The user returned by getMe is stored back
 * through Auth, so the next getUserOptions reflects the deletion.
 */
package it.quanolio.emplateshop.viper.main.settings.options

import com.mateuszkoslacz.moviper.base.interactor.BaseRxInteractor

import io.reactivex.Single

import it.quanolio.emplateshop.data.api.Api
import it.quanolio.emplateshop.data.api.Auth
import it.quanolio.emplateshop.data.api.QuanolioShopApi
import it.quanolio.emplateshop.data.api.models.OptionsRequest
import it.quanolio.emplateshop.data.api.models.ShopUser

class OptionsManagementInteractor : BaseRxInteractor(), OptionsManagementContract.Interactor {

    var quanolioShopApi: QuanolioShopApi = Api.quanolioShopApi

    override fun getMe(): Single<ShopUser> = Api.quanolioShopApi.getMe()

    /**
     * Returns the stored options in reverse order, so stored [a, b, c] gives [c, b, a]. It returns
     * an empty list when there is no user, shop or options.
     */
    override fun getUserOptions() = Auth.currentUser()?.shop?.parameterOptions?.toList()?.reversed() ?: arrayListOf<String>()

    override fun saveShopUser(shopUser: ShopUser) {

        Auth.setUser(shopUser)
    }

    override fun saveUserOptions(options: List<String>): Single<OptionsRequest> =

            quanolioShopApi.deleteOptions(OptionsRequest(options))
}
