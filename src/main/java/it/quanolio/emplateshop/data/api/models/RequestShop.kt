package it.quanolio.emplateshop.data.api.models

/**
 * Body of QuanolioApi.updateShop.
 */
class RequestShop
