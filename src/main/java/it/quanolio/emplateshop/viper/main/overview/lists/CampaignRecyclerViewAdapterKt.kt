package it.quanolio.emplateshop.viper.main.overview.lists

/**
 * The two view types must stay distinct, because onCreateViewHolder picks the layout from this
 * value.
 */
const val TYPE_CAMPAIGN = 0

const val TYPE_EMPTY = 1
