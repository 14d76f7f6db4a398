/*
 * Ends the edit activity, either plainly or with RESULT_OK and the uploaded media under the
 * IMAGE_RESULT key. Both calls do nothing when no activity is attached.
 */
package it.quanolio.emplateshop.viper.main.createEdit.imageEdit

import android.app.Activity
import android.content.Intent

import com.mateuszkoslacz.moviper.base.routing.BaseRxRouting

import it.quanolio.emplateshop.data.IntentKeys
import it.quanolio.emplateshop.data.api.models.Media

class ImageEditRouting : BaseRxRouting<Activity>(), ImageEditContract.Routing {

  override fun finishWithNoResult() {
    relatedContext?.finish()
  }

  override fun finishWithResult(media: Media) {
    relatedContext?.setResult(Activity.RESULT_OK, Intent().putExtra(IntentKeys.IMAGE_RESULT.name, media))
    relatedContext?.finish()
  }
}
