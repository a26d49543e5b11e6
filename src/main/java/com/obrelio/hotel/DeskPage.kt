package com.obrelio.hotel

/**
 * Private to this file, so only code here can use these pages.
 */
private enum class DeskPage {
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
