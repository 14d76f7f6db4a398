/*
 * Steps of one campaign's approval decision, as drawn by ApprovalListAdapter.
 */
package it.quanolio.emplateshop.viper.main.approval.list.listadapter

enum class ApprovalState {
    AWAITING_DECISION,
    DELETING,
    DELETED,
    APPROVING,
    APPROVED
}
