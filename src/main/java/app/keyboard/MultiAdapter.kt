/*
 * Wraps one object, held in `delegate`, behind many callback and provider interfaces, so one class
 * can act as a selection forwarder, menu hover handler, layout helper, task listener, state
 * holder, interner, log dispatcher and more. Each constructor picks an integer `type` and the
 * matching delegate; each interface method then casts `delegate` to the one type it needs and
 * forwards or computes from it. A method whose expected type does not match the current delegate
 * fails with ClassCastException. `delegate` is mutable and is the only per-instance state besides
 * `type`; the companion adds a volatile shared instance slot.
 */
package app.keyboard

import analytics.AnalyticsComponent
import analytics.AnalyticsHost
import analytics.DispatchRunnable
import analytics.LogChannel
import analytics.Logger
import analytics.UploadCallback
import analytics.UploadReceiver
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.SparseIntArray
import android.view.MenuItem
import android.view.View
import base.Component
import callbacks.SelectionCallback
import channels.CallHandler
import channels.Messenger
import channels.MethodChannel
import channels.StandardCodec
import collectors.NullMarker
import collectors.SafeValueCollector
import com.google.android.gms.internal.measurement.u7
import components.Options
import components.OptionsComponent
import components.SourceComponent
import containers.CompactMap
import cursor.CallResult
import cursor.CursorChannel
import cursor.CursorHandler
import encoding.EncoderConfig
import encoding.StreamEncoder
import equivalence.KeyEquivalence
import flows.StateHolder
import flows.ValueCollector
import flows.ValueFlow
import inject.InstanceProvider
import inject.OptionsProvider
import inject.ValueProvider
import interning.EntryFactories
import interning.InternMap
import interning.InternerBuilder
import interning.Placeholder
import interning.Strength
import interning.StrengthSetting
import menu.CascadingPopup
import menu.MenuItemModel
import menu.MenuModel
import menu.ShownMenu
import pools.BoundedPool
import popup.MenuHoverListener
import recycler.BoundsCallback
import recycler.ItemLayoutParams
import recycler.LayoutController
import selection.SelectionTarget
import sources.Source
import state.InitialState
import state.ReplaceableState
import state.RetainedState
import state.State
import state.TerminalState
import state.VersionedState
import tasks.CanceledListener
import tasks.FailureListener
import tasks.SuccessListener
import text.MessageFormatter
import java.io.IOException
import java.io.StringWriter
import java.util.Collections
import java.util.HashMap
import java.util.Objects
import java.util.concurrent.CountDownLatch
import java.util.concurrent.atomic.AtomicInteger
import kotlin.coroutines.coroutineContext

/**
 * `type` chooses the delegate in initialDelegate and the branch taken in get(); `delegate` is a
 * var, so a secondary constructor body can replace the value the primary constructor stored.
 */
class MultiAdapter(
    @JvmField val type: Int,
    @JvmField var delegate: Any?,
) :
    SelectionCallback,
    ValueProvider,
    ValueFlow,
    BoundsCallback,
    UploadCallback,
    SuccessListener,
    FailureListener,
    CanceledListener,
    MenuHoverListener,
    CallHandler {

    /**
     * The delegate comes from initialDelegate; for example type 5 starts with AtomicInteger(0),
     * and an unlisted type such as 1 gets an empty HashMap.
     */
    constructor(type: Int) : this(type, initialDelegate(type))

    /**
     * Uses type 28 with a null delegate, wraps this adapter in a u7 and installs that as the call
     * handler of the "flutter/keyboard" method channel using the standard codec.
     */
    constructor(messenger: Messenger) : this(28, null as Any?) {
        val handler = u7(this)
        MethodChannel(messenger, "flutter/keyboard", StandardCodec.INSTANCE).setCallHandler(handler)
    }

    /**
     * Uses type 21, forces EQUALS key equivalence onto the builder, then builds the intern map
     * from the builder's key strength and stores it as the delegate that intern() reads.
     */
    constructor(builder: InternerBuilder) : this(21, null as Any?) {
        val equivalence: KeyEquivalence = KeyEquivalence.EQUALS
        val current: KeyEquivalence? = builder.keyEquivalence as KeyEquivalence?
        check(current == null) {
            MessageFormatter.format("key equivalence was already set to %s", current)
        }

        builder.keyEquivalence = equivalence
        // A null key strength is treated as STRONG, so an untouched builder gets strong entries.
        val strength: Strength? = builder.keyStrength as StrengthSetting?
        val strong: Strength = Strength.STRONG
        val map: InternMap
        if ((strength ?: strong) == strong) {
            map = InternMap(builder, EntryFactories.STRONG)
        } else {
            if ((strength ?: strong) != Strength.WEAK) {
                // Only STRONG and WEAK have entry factories; any other strength ends construction
                // with AssertionError.
                throw AssertionError()
            }
            map = InternMap(builder, EntryFactories.WEAK)
        }
        // Overwrites the null delegate passed to the primary constructor.
        delegate = map
    }

    /**
     * Uses type 10 and stores the suspend block itself; runSuspending later casts it back and runs
     * it.
     */
    constructor(block: suspend ValueCollector.() -> Unit) : this(10, block)

    /**
     * Passes every argument unchanged, including nulls, to the UploadReceiver delegate.
     */
    override fun logEvent(
        tag: String?, level: Int, throwable: Throwable?,
        message: ByteArray?, fileBase64: Map<*, *>?,
    ) {
        (delegate as UploadReceiver).handleUploadResult(tag, level, throwable, message, fileBase64)
    }

    /**
     * Schedules the hover action for `item` 200 ms ahead, tagged with `menu` so cancelItem can
     * remove it. Every earlier pending callback is cleared first, even when `menu` turns out not
     * to be showing and nothing new is posted.
     */
    override fun postDelayedNext(menu: MenuModel, item: MenuItemModel) {
        val popup: CascadingPopup = delegate as CascadingPopup
        val handler: Handler = popup.handler
        @Suppress("NULLABILITY_MISMATCH_BASED_ON_JAVA_ANNOTATIONS")
        handler.removeCallbacksAndMessages(null)
        val menus: ArrayList<*> = popup.showingMenus

        var index = -1
        run {
            var i = 0
            val newSize = menus.size
            while (i < newSize) {
                // Menus are matched by identity, not equals.
                if (menu === (menus[i] as ShownMenu).menu) {
                    index = i
                    break
                }
                i++
            }
        }
        if (index == -1) return

        var current: ShownMenu? = null
        val nextIndex = index + 1
        // With three showing menus and `menu` at index 2, nextIndex is 3 and `current` stays null,
        // so the runnable gets no following menu.
        if (nextIndex < menus.size) {
            current = (menus[nextIndex] as ShownMenu)
        }

        // Using `menu` as the token is what lets cancelItem drop just this menu's pending
        // runnable.
        handler.postAtTime(
            DispatchRunnable(this, current, item, menu, 8),
            menu,
            SystemClock.uptimeMillis() + 200L
        )
    }

    /**
     * Only the end padding is subtracted: width 400 with end padding 16 gives 384.
     */
    override fun getAvailableWidth(): Int {
        val layout: LayoutController = delegate as LayoutController
        return layout.width - layout.getEndPadding()
    }

    override fun select(index: Int) {
        (delegate as SelectionTarget).select(index)
    }

    override fun reset() {
        (delegate as SelectionTarget).reset()
    }

    /**
     * Removes only callbacks posted with `menu` as token, leaving other menus' pending runnables
     * queued.
     */
    override fun cancelItem(menu: MenuModel, submenu: MenuItem?) {
        val handler = (delegate as CascadingPopup).handler
        @Suppress("NULLABILITY_MISMATCH_BASED_ON_JAVA_ANNOTATIONS")
        handler.removeCallbacksAndMessages(menu)
    }

    /**
     * Start edge including decoration and margin: left 50, left inset 4, left margin 6 gives 40.
     * The child's layout params must be ItemLayoutParams.
     */
    override fun getStartOffset(child: View): Int {
        return (child.left - (child.getLayoutParams() as ItemLayoutParams).decorInsets.left - (child.getLayoutParams() as ItemLayoutParams).leftMargin)
    }

    /**
     * Type 8 wraps the provider's instance as a Source component; every other type treats the
     * delegate as an OptionsProvider and wraps its options.
     */
    override fun get(): Any? {
        when (type) {
            8 -> {
                val provider = delegate as InstanceProvider
                val source: Source = provider.instance as Source
                return SourceComponent(source)
            }

            else -> {
                val provider: OptionsProvider = delegate as OptionsProvider
                val options: Options = provider.get() as Options
                return OptionsComponent(options)
            }
        }
    }

	/**
	 * Success, failure and cancellation all count the latch down. A type-18 latch starts at 1, so
	 * the first outcome releases waiters and later countDown calls do nothing at zero.
	 */
	override fun onCanceled() {
        (delegate as CountDownLatch).countDown()
    }

    override fun onSuccess(result: Any?) {
        (delegate as CountDownLatch).countDown()
    }

    override fun onFailure(e: Exception) {
        (delegate as CountDownLatch).countDown()
    }

	/**
	 * The stored block runs with a SafeValueCollector built from the caller's collector and this
	 * coroutine's context as receiver. The finally releases it whether the block returns, throws
	 * or is cancelled.
	 */
	override suspend fun runSuspending(collector: ValueCollector) {
        val safeCollector = SafeValueCollector(collector, coroutineContext)
        try {
            @Suppress("UNCHECKED_CAST")
            (delegate as suspend ValueCollector.() -> Unit).invoke(safeCollector)
        } finally {
            safeCollector.release()
        }
    }

    /**
     * Returns without answering `result` when the cursor channel has no handler. Only
     * "activateSystemCursor" is handled; any other method string gets no reply at all.
     */
    override fun handleCursorCall(call: u7, result: CallResult) {
        val cursorChannel: CursorChannel = delegate as CursorChannel
        if (cursorChannel.handler == null) {
            return
        }
        try {
            // A null value throws NullPointerException, which the outer catch reports as
            // "Unhandled error".
            val method = (call.r as String?)!!
            when (method) {
                "activateSystemCursor" -> {
                    // The arguments must be a HashMap; a missing "kind" entry passes null on to
                    // the handler.
                    val kind = (call.s as HashMap<*, *>)["kind"] as String?
                    try {
                        (cursorChannel.handler as CursorHandler).activateSystemCursor(kind)
                    } catch (e: Exception) {
                        result.error("error", "Error when setting cursors: " + e.message, null)
                        return
                    }

                    result.success(true)
                }
            }
        } catch (e: Exception) {
            result.error("error", "Unhandled error: " + e.message, null)
        }
    }

    override fun getChildAt(i: Int): View {
        return (delegate as LayoutController).getChildAt(i)
    }

    override fun getChildCount(): Int {
        return (delegate as LayoutController).getChildCount()
    }

    /**
     * Mirrors getStartOffset on the right side: right 300, right inset 2, right margin 8 gives
     * 310.
     */
    override fun getEndOffset(child: View): Int {
        return (child.right + (child.getLayoutParams() as ItemLayoutParams).decorInsets.right + (child.getLayoutParams() as ItemLayoutParams).rightMargin)
    }

    /**
     * Appends the iterator's elements with the separator only between them. An empty iterator
     * appends nothing; a null element throws NullPointerException after earlier elements were
     * already appended.
     */
    fun appendJoined(builder: StringBuilder, it: Iterator<*>) {
        try {
            if (it.hasNext()) {
                val first = it.next()
                Objects.requireNonNull(first)
                builder.append(
                    if (first is CharSequence) first else first.toString()
                )
                while (it.hasNext()) {
                    // The delegate holds the separator for this mode
                    builder.append(delegate as String)
                    val next = it.next()
                    Objects.requireNonNull(next)
                    builder.append(
                        if (next is CharSequence) next else next.toString()
                    )
                }
            }
        } catch (impossible: IOException) {
            // StringBuilder appends do not throw IOException, so reaching this catch is treated as
            // an error.
            throw AssertionError(impossible)
        }
    }

    /**
     * Encodes `object` with the delegate's encoder tables and null policy; finish and flush must
     * run before the writer is read. An IOException is swallowed and whatever was written up to
     * that point is returned.
     */
    fun serialize(`object`: Any?): String {
        val out = StringWriter()
        try {
            val config = delegate as EncoderConfig
            val encoder = StreamEncoder(out, config.encoders, config.valueEncoders, config.defaultEncoder, config.omitNulls)
            encoder.add(`object`)
            encoder.finish()
            encoder.writer.flush()
        } catch (e: IOException) {
            // Ignore
        }
        return out.toString()
    }

    /**
     * The holder stores NullMarker.VALUE for a null state; it is mapped back to null here.
     */
    fun getState(): State? {
        val holder = delegate as StateHolder
        val state: Any? = StateHolder.STATE_UPDATER.get(holder)
        return (if (state === NullMarker.VALUE) null else state) as State?
    }

    /**
     * Returns the canonical copy of `key`. A live entry whose key is not null wins; otherwise a
     * placeholder insert is tried. A null return from putIfAbsent means `key` itself became
     * canonical, while a non-null return means another value was already there, so the lookup
     * repeats.
     */
    fun intern(key: String?): Any? {
        val map = delegate as InternMap
        do {
            val entry = if (key == null) {
                null
            } else {
                val hash: Int = map.hash(key)
                map.segmentFor(hash).getEntry(hash, key)
            }
            if (entry != null) {
                val interned = entry.key
                if (interned != null) {
                    return interned
                }
            }
        } while (map.putIfAbsent(key, Placeholder.VALUE) != null)
        return key
    }

    fun setState(newState: State) {
        val holder: StateHolder = delegate as StateHolder
        var current: Any?
        var update: Any?
        // Retries until the compare-and-set on the holder succeeds
        do {
            current = StateHolder.STATE_UPDATER.get(holder)
            update = NullMarker.VALUE
            if (current === update) {
                current = null
            }
            var resolved = current as State?
            if (resolved !is ReplaceableState && resolved != InitialState.INSTANCE) {
                if (resolved !is VersionedState) {
                    if (resolved !is RetainedState) {
                        if (resolved is TerminalState) {
                            throw IllegalStateException("This is a bug in DataStore. Please file a bug at: https://issuetracker.google.com/issues/new?component=907884&template=1466542")
                        }
                        throw NoWhenBranchMatchedException()
                    }
                } else if (newState.version > resolved.version) {
                    resolved = newState
                }
            } else {
                resolved = newState
            }
            // Null is turned back into the marker so compareAndSet gets the same value that was
            // read.
            if (current == null) {
                current = NullMarker.VALUE
            }
            if (resolved != null) {
                update = resolved
            }
        } while (!holder.compareAndSet(current, update))
    }

    /**
     * Level 1 is verbose, 2 error, 4 debug, 5 warning and any other level info. For levels 2 and
     * 5, suppressDeprecationWarnings wins over toClient. One to three args go through the matching
     * overload; zero or more than three log the name alone and drop the args.
     */
    fun dispatchEvent(type: Int, eventName: String?, args: MutableList<*>, suppressDeprecationWarnings: Boolean, toClient: Boolean) {
        val component: Component = delegate as AnalyticsComponent
        val consumer: LogChannel = when (type) {
            1 -> {
                val logger: Logger = (component.host as AnalyticsHost).logger
                // Each branch checks that the logger is initialized before reading its channel.
                AnalyticsHost.checkInitialized(logger)
                logger.verbose
            }

            2 -> {
                if (suppressDeprecationWarnings) {
                    val logger: Logger = (component.host as AnalyticsHost).logger
                    AnalyticsHost.checkInitialized(logger)
                    logger.errorSuppressed
                } else if (!toClient) {
                    val logger: Logger = (component.host as AnalyticsHost).logger
                    AnalyticsHost.checkInitialized(logger)
                    logger.error
                } else {
                    val logger: Logger = (component.host as AnalyticsHost).logger
                    AnalyticsHost.checkInitialized(logger)
                    logger.errorForClient
                }
            }

            4 -> {
                val logger: Logger = (component.host as AnalyticsHost).logger
                AnalyticsHost.checkInitialized(logger)
                logger.debug
            }

            5 -> {
                if (suppressDeprecationWarnings) {
                    val logger: Logger = (component.host as AnalyticsHost).logger
                    AnalyticsHost.checkInitialized(logger)
                    logger.warningSuppressed
                } else if (!toClient) {
                    val logger: Logger = (component.host as AnalyticsHost).logger
                    AnalyticsHost.checkInitialized(logger)
                    logger.warning
                } else {
                    val logger: Logger = (component.host as AnalyticsHost).logger
                    AnalyticsHost.checkInitialized(logger)
                    logger.warningForClient
                }
            }

            else -> {
                val logger: Logger = (component.host as AnalyticsHost).logger
                AnalyticsHost.checkInitialized(logger)
                logger.info
            }
        }
        if (args.size == 1) {
            consumer.logArg(eventName, args[0])
        } else if (args.size == 2) {
            // The two-argument overload takes the event name last.
            consumer.logArgPair(args[0], args[1], eventName)
        } else if (args.size == 3) {
            consumer.logArgTriple(eventName, args[0], args[1], args[2])
        } else {
            consumer.log(eventName)
        }
    }

	companion object {
        @JvmField
        @Volatile
        var sInstance: MultiAdapter? = null

        @JvmStatic
        fun countBatches(count: Int, maxBatchSize: Int): Int {
            var currentBatchSize = 0
            var numBatches = 0

            var i = 0
            while (i < count) {
                currentBatchSize++
                if (currentBatchSize == maxBatchSize) {
                    numBatches++
                    currentBatchSize = 0
                } else if (currentBatchSize > maxBatchSize) {
                    numBatches++
                    currentBatchSize = 1
                }
                ++i
            }

            if (currentBatchSize > 0) {
                numBatches++
            }

            return numBatches
        }

        /**
         * Maps a type to its starting delegate: 2 a synchronized CompactMap, 5 a zero counter, 6 a
         * holder in the initial state, 13 null, 17 a pool bounded at 20, 18 a single-count latch,
         * 23 a main-thread handler, and any other type an empty HashMap.
         */
        private fun initialDelegate(type: Int): Any? {
            return when (type) {
                2 -> Collections.synchronizedMap(
                    CompactMap<Any?, Any?>(0, 0)
                )

                5 -> AtomicInteger(0)
                6 -> StateHolder(InitialState.INSTANCE)
                11 -> SparseIntArray()
                13 -> null
                17 -> BoundedPool(
                    20
                )

                18 -> CountDownLatch(1)
                23 -> {
                    val mainLooper = Looper.getMainLooper()
                    // Handler.createAsync exists from API 28; its messages are asynchronous and
                    // not held back by sync barriers, while older versions get an ordinary
                    // main-looper handler.
                    if (Build.VERSION.SDK_INT >= 28) Handler.createAsync(mainLooper) else Handler(mainLooper)
                }

                else -> HashMap<Any?, Any?>()
            }
        }
    }
}
