/*
 * Registers one ErrorHandler in Koin as the shared IErrorHandler.
 */
package it.quanolio.emplateshop.data.manager.error

import org.koin.dsl.module

val errorModule = module {

    single<IErrorHandler> {
        ErrorHandler()
    }
}
