package com.obrelio.hotel

/**
 * The desk's pages; internal, so the shell and the page files can all use them.
 */
internal enum class DeskPage {
    Home,
    Requests,
    History,
    Profile,
    Alerts,
    Rooms,
    Supervisor,
    Shift,
    Billing,
    Operations
}
