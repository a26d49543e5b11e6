/*
 * Supplies fixed composable content for the billing screens: field labels, button captions, list
 * placeholder items, a share icon and a privacy warning. Each property wraps a lambda with
 * composableLambdaInstance, which hands the same lambda back unchanged. It then passes it through
 * cast, which retypes it to the slot type its caller expects, such as a RowScope or LazyItemScope
 * receiver lambda. Every value is built once, when the object is first accessed.
 */
package com.obrelio.hotel

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable

/**
 * The Compose compiler already makes each block below a composable lambda instance; the runtime's
 * instance wrapped in another would call it through a checked cast that fails.
 */
@Suppress("UNUSED_PARAMETER")
private fun composableLambdaInstance(key: Int, tracked: Boolean, block: Any): Any = block

/**
 * The runtime's lambda reports arity 2 to Kotlin's checked cast, so `as` to a receiver lambda (arity 3)
 * throws; this unchecked cast leaves only the JVM interface check, which the runtime's lambda passes.
 */
@Suppress("UNCHECKED_CAST")
private fun <T> Any.cast(): T = this as T

// Static composable lambdas used by the billing screens, each created once under a fixed key.
internal object ComposableSingletonsBillingComponents {
    /**
     * The key and the false flag go to composableLambdaInstance, which ignores both and returns
     * the block itself; each property here uses a distinct key.
     */
    internal var approvalNoteLabel = composableLambdaInstance(
        -67487718,
        false,
        @Composable { ->
            Text("Approval note (optional)")
        }
    ).cast<@Composable () -> Unit>()
        /**
         * Only this object may reassign the property, and no code here does, so callers always
         * read the lambda built at initialization.
         */
        private set

    /**
     * The scope arrives as an unused explicit parameter. Kotlin treats a one-parameter lambda and
     * a receiver lambda over the same type as interchangeable, so the cast to LazyItemScope.() ->
     * Unit matches its shape.
     */
    internal var billingLoadingItem = composableLambdaInstance(
        -1695143026,
        false,
        @Composable { _: LazyItemScope -> LoadingPanel() }
    ).cast<@Composable LazyItemScope.() -> Unit>()
        private set

    /**
     * The call site decides when this card appears; its second line points the user at the Retry
     * action.
     */
    internal var billingUnavailableCard = composableLambdaInstance(
        -1636593801,
        false,
        @Composable { _: LazyItemScope ->
            InfoCard(
                "Content unavailable",
                "Use Retry to load the latest records."
            )
        }
    ).cast<@Composable LazyItemScope.() -> Unit>()
        private set

    internal var noBillingRecordsItem = composableLambdaInstance(
        2042143572,
        false,
        @Composable { _: LazyItemScope ->
            Empty(
                "No billing records here",
                "Choose a room or a different billing status."
            )
        }
    ).cast<@Composable LazyItemScope.() -> Unit>()
        private set

    /**
     * Typed as a RowScope receiver lambda so it fits content slots that take that receiver, as
     * Material 3 button content does.
     */
    internal var loadMoreBillingButton = composableLambdaInstance(
        981830465,
        false,
        @Composable { _: RowScope ->
            Text("Load more")
        }
    ).cast<@Composable RowScope.() -> Unit>()
        private set

    internal var detailsShareButton = composableLambdaInstance(
        -849774213,
        false,
        @Composable { _: RowScope ->
            Text("Details / Share")
        }
    ).cast<@Composable RowScope.() -> Unit>()
        private set

    /**
     * A plain no-receiver lambda, so it fits slots typed () -> Unit, such as a text field label.
     */
    internal var pmsReferenceLabel = composableLambdaInstance(
        1759896978,
        false,
        @Composable { ->
            Text("PMS reference (optional)")
        }
    ).cast<@Composable () -> Unit>()
        private set

    internal var correctionReasonLabel = composableLambdaInstance(
        -2039989093,
        false,
        @Composable { ->
            Text("Correction reason")
        }
    ).cast<@Composable () -> Unit>()
        private set

    internal var whatsAppButton = composableLambdaInstance(
        914660043,
        false,
        @Composable { _: RowScope ->
            Text("Share on WhatsApp")
        }
    ).cast<@Composable RowScope.() -> Unit>()
        private set

    /**
     * The icon colour is read from MaterialTheme.colorScheme each time the lambda composes. It
     * therefore follows whichever theme encloses the call site, rather than a colour fixed at
     * initialization.
     */
    internal var shareIcon = composableLambdaInstance(
        494100602,
        false,
        @Composable { ->
            DeskIcon("Share", MaterialTheme.colorScheme.primary)
        }
    ).cast<@Composable () -> Unit>()
        private set

    internal var includeGuestDetailsButton = composableLambdaInstance(
        465486258,
        false,
        @Composable { _: RowScope ->
            Text("Include authorized guest details")
        }
    ).cast<@Composable RowScope.() -> Unit>()
        private set

    internal var pdfButton = composableLambdaInstance(
        2085457768,
        false,
        @Composable { _: RowScope ->
            Text("PDF")
        }
    ).cast<@Composable RowScope.() -> Unit>()
        private set

    internal var copyTextButton = composableLambdaInstance(
        -1949496815,
        false,
        @Composable { _: RowScope ->
            Text("Copy text")
        }
    ).cast<@Composable RowScope.() -> Unit>()
        private set

    /**
     * The ColumnScope receiver lets this warning go into slots that lay content out in a column;
     * the wording is one fixed string.
     */
    internal var privacyWarningText = composableLambdaInstance(
        -1484461404,
        false,
        @Composable { _: ColumnScope ->
            Text("This summary may include guest details or special instructions. Share only with an authorized recipient under your hotel's privacy process.")
        }
    ).cast<@Composable ColumnScope.() -> Unit>()
        private set
}
