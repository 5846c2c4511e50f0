/*
 * TunnelSender is a thread that takes QueueItem objects put in by enqueue, packs items that share
 * a packet and kind into packetBuffer with a two-byte separator, and hands each filled buffer to
 * the tunnel through sendTimed and sendPacket. On each pass, run moves everything from pending
 * into batch while holding pending's monitor. It then decides whether to wait for the tunnel, hold
 * a small batch back, or flush it, and it may resend a small kind 5 buffer or follow it with a
 * random probe of kind 15. Timings are checked at every step and feed host.lastWarnTime and a
 * per-pass delayed flag, which turn off duplicates and probes for a minute after a warning and
 * drop kind 5 and 6 items from a late batch. signalStop sets stopping and wakes run, which exits
 * once pending is empty or after more than 1000 stopping passes.
 */
package quarivia;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public class TunnelSender extends Thread {
    /**
     * Queue shared with producer threads: enqueue adds under its monitor and notifies, and run
     * waits on that same monitor and then moves every item into batch.
     */
    public List pending = null;
    /**
     * Items taken from pending for the current pass, used only by run and getQueuedBytes; a held
     * batch is not cleared before the next take, so older items stay ahead of newer ones.
     */
    public List batch = null;
    /**
     * Volatile because signalStop writes it from another thread while run reads it on every pass.
     */
    volatile boolean stopping = false;
    /**
     * Set by run only when stopCount exceeds 1000; once it is true, signalStop no longer notifies
     * pending.
     */
    volatile boolean finished = false;
    PhoneEngine host = null;
    PhoneSession session = null;
    TunnelConnection tunnel = null;
    /**
     * Set before and after each sendTimed call; run holds a small batch back when this is under 10
     * ms old.
     */
    long lastSendTime = 0L;
    /**
     * packetBuffer and spareBuffer get baseSize + 3 * extraSize = 2176 + 3072 = 5248 bytes, while
     * tempBuffer and the probe in run get 3200; from tunnel state 2 on, a packed buffer is flushed
     * before it would exceed baseSize minus 12.
     */
    int baseSize = 2176;
    int extraSize = 1024;
    boolean running = false;
    byte[] packetBuffer = new byte[baseSize + extraSize * 3];
    byte[] spareBuffer = new byte[baseSize + extraSize * 3];
    byte[] tempBuffer = new byte[baseSize + extraSize];
    /**
     * Counts passes that waited for the tunnel; each pass that does not wait halves it, so 40
     * becomes 20 and then 10, and once it reaches 50 run stops waiting.
     */
    int waitCount = 0;
    /**
     * Only ever grows, so later calls to waitForSendUpTo start from smaller bases: 30 on the first
     * call, 10 on the next two, 2 up to the tenth, then 1.
     */
    int attempts = 0;

    /**
     * The constructor copies host's session and tunnel references into fields, so if host later
     * assigns new objects to those fields, this sender keeps using the old ones.
     */
    public TunnelSender(PhoneEngine host) {
        this.host = host;
        this.session = this.host.session;
        this.tunnel = this.host.tunnel;
        this.pending = Collections.synchronizedList(new LinkedList());
        this.batch = Collections.synchronizedList(new LinkedList());
    }

    /**
     * Sets the flag before notifying, so a run thread waiting on an empty pending wakes, sees
     * stopping and leaves the wait at once instead of after up to 2000 ms.
     */
    public void signalStop() {
        try {
            this.stopping = true;
            if (this.pending != null && !this.finished) {
                synchronized (this.pending) {
                    this.pending.notifyAll();
                }
            }
        } catch (Throwable e) {
        }
    }

    /**
     * When traceLevel is above 3, a send that takes over 900 ms is logged, with the duration in
     * whole seconds by integer division, so 1999 ms shows as 1. lastSendTime is set again after
     * the send so that it marks when the send ended.
     */
    boolean sendTimed(Packet packet, int type, byte[] data, int length) {
        this.lastSendTime = PhoneEngine.nowMillis();
        boolean result = this.sendPacket(packet, type, data, length);
        if (this.host.traceLevel > 3 && PhoneEngine.nowMillis() - this.lastSendTime > 900L && !this.tunnel.skipWarn && !this.host.closing) {
            this.host.lastWarnTime = PhoneEngine.nowMillis();
            this.host.log(4,
                "WARNING, tunnel sender send took " + PhoneEngine.formatTime((PhoneEngine.nowMillis() - this.lastSendTime) / 1000L) + " sec for " + PhoneEngine.formatCount(data.length) + " bytes");
        }

        this.lastSendTime = PhoneEngine.nowMillis();
        return result;
    }

    /**
     * Returns false for null data, when prepare gives a length below 1, or when an exception is
     * logged; otherwise it returns what transmit reports.
     */
    boolean sendPacket(Packet packet, int type, byte[] data, int length) {
        boolean sent = false;

        try {
            if (data == null) {
                return false;
            }

            long start = PhoneEngine.nowMillis();
            // skipWarn is cleared before each send so a value left over from an earlier send
            // cannot silence the delay warning checked after this one.
            this.tunnel.skipWarn = false;
            // The length that prepare returns, not the caller's length, is the one given to
            // transmit.
            int prepared = this.tunnel.prepare(data, length, 0);
            if (prepared < 1) {
                return false;
            }

            sent = this.tunnel.transmit(packet, type, data, prepared);
            if (PhoneEngine.nowMillis() - start > 400L && !this.tunnel.skipWarn) {
                this.host.lastWarnTime = PhoneEngine.nowMillis();
                this.host.log(5,
                    "WARNING,delayed oop SendEx " + PhoneEngine.formatTime(PhoneEngine.nowMillis() - start));
            }
        } catch (Throwable e) {
            this.host.logException(2, "tsenderSend", e);
        }

        return sent;
    }

    /**
     * Returns false only when pending is null; the notifyAll wakes run if it is waiting for
     * pending to become non-empty.
     */
    public boolean enqueue(QueueItem item) {
        if (this.pending == null) {
            return false;
        } else {
            synchronized (this.pending) {
                this.pending.add(item);
                this.pending.notifyAll();
                return true;

            }
        }
    }

    /**
     * Called after an error in run and drops every queued item. pending is cleared under its
     * monitor because producers add to it under that monitor, while batch is touched only by the
     * run thread.
     */
    void resetQueues() {
        try {
            if (!this.pending.isEmpty()) {
                this.host.log(5, "EVENT, tunnelsender reset a");
                synchronized (this.pending) {
                    this.pending.clear();
                }
            }

            if (!this.batch.isEmpty()) {
                this.host.log(5, "EVENT, tunnelsender reset b");
                this.batch.clear();
            }
        } catch (Throwable e) {
            this.host.logError(3, "SenderReset", e);
        }

    }

    /**
     * Sums item.length over batch and pending; items already copied into packetBuffer have length
     * 0 and add nothing. pending is walked without its monitor, so if it shrinks during the walk,
     * get throws and the catch returns the sum so far.
     */
    int getQueuedBytes() {
        int total = 0;

        try {
            if (this.batch != null && !this.batch.isEmpty()) {
                int size = this.batch.size();

                for (int index = 0; index < size; ++index) {
                    total += ((QueueItem) this.batch.get(index)).length;
                }
            }

            if (this.pending != null && !this.pending.isEmpty()) {
                int size = this.pending.size();

                for (int index = 0; index < size; ++index) {
                    total += ((QueueItem) this.pending.get(index)).length;
                }
            }
        } catch (Throwable e) {
            this.host.logError(3, "Sender.GetCacheSize", e);
        }

        return total;
    }

    /**
     * With a cap of 9000 ticks this never limits the wait, because waitForSendUpTo computes at
     * most 90.
     */
    boolean waitForSend() {
        return this.waitForSendUpTo(9000);
    }

    /**
     * Computes a number of 10 ms ticks from attempts and waitCount, then polls the tunnel on each
     * tick. Example from run: first call, attempts 1 gives 30, and waitCount 1 (below 2) triples
     * it to 90, about 900 ms. Another example: attempts 5 with waitCount 12 gives 2, which is
     * halved to 1. Returns true as soon as the tunnel is ready; it returns false when producers
     * get too far ahead or the ticks run out.
     */
    boolean waitForSendUpTo(int max) {
        try {
            ++this.attempts;
            int wait;
            if (this.attempts < 2) {
                wait = 30;
            } else if (this.attempts < 4) {
                wait = 10;
            } else if (this.attempts > 10) {
                wait = 1;
            } else {
                wait = 2;
            }

            // Only the base 30 can reach the cap of 100 here, and 90 stays under it; base 10
            // becomes 30.
            if (this.waitCount < 2) {
                wait *= 3;
                if (wait > 100) {
                    wait = 100;
                }
            } else if (this.waitCount > 10) {
                // Halving turns a base of 1 into 0, which the check below raises back to 1.
                wait /= 2;
            }

            if (wait < 1) {
                wait = 1;
            }

            // A max of 0 or below means no cap.
            if (max > 0 && wait > max) {
                wait = max;
            }

            int waited;
            // Each tick is one 10 ms sleep, so waited > 60 below means over about 600 ms.
            for (waited = 0; waited < wait; ++waited) {
                sleep(10L);
                if (this.tunnel.isReady()) {
                    if (waited > 60) {
                        this.host.log(5,
                            "EVENT,wait for send a took more then 600 msec " + PhoneEngine.formatCount(waited));
                        this.host.lastWarnTime = PhoneEngine.nowMillis();
                    }

                    return true;
                }

                // Gives up as soon as pending holds more than 50 items beyond the size of batch,
                // so run can take them.
                if (this.pending.size() > 50 + this.batch.size()) {
                    if (waited > 60) {
                        this.host.log(5,
                            "WARNING,wait for send b took more then 600 msec " + PhoneEngine.formatCount(waited));
                        this.host.lastWarnTime = PhoneEngine.nowMillis();
                    }

                    return false;
                }
            }

            if (waited > 60) {
                this.host.log(5,
                    "WARNING,wait for send c took more then 600 msec " + PhoneEngine.formatCount(waited));
                this.host.lastWarnTime = PhoneEngine.nowMillis();
            }
        } catch (Throwable e) {
        }

        return false;
    }

    /**
     * Loops until finished, taking all of pending per pass. step records the stage reached so that
     * a caught error can be logged with its place. Errors inside a pass are logged, the queues are
     * emptied and the loop goes on.
     */
    public void run() {
        try {
            this.host.setThreadName("tunnelsender");
            int step = 1;
            this.running = true;
            Packet lastPacket = null;
            int lastType = 15;
            // Byte limit for holding batches back, drawn once per thread from randomInt(800,
            // 1300).
            int maxBurst = this.host.randomInt(800, 1300);
            // Remembers the last state reported to host, so each enterState call is made only on a
            // change.
            int netState = 0;
            int probeCount = 0;
            // Number of qualifying batches before the first probe; it is drawn again each time a
            // probe is sent.
            int probeInterval = this.host.randomInt(1, 300);
            // random filler payload for the dummy packets sent after audio batches
            byte[] probe = new byte[this.baseSize + this.extraSize];

            // Only the first 1500 bytes get random values; every probe length sent is at most
            // 1455, so it stays inside that region.
            for (int k = 0; k < 1500; ++k) {
                probe[k] = (byte) this.host.random.nextInt();
            }

            // Later random writes start at position 6 or higher, so bytes 0 to 5 keep their values
            // for every probe.
            probe[0] = 2;
            probe[1] = 31;
            probe[2] = 67;
            probe[3] = 81;
            probe[4] = 70;
            // 1 means batch is emptied before the next take; it is set to 0 only when a batch is
            // held back.
            int clearBatch = 1;
            int stopCount = 0;

            while (!this.finished) {
                try {
                    // While stopping, passes go on only to drain pending; the loop breaks when it
                    // is empty or marks finished after 1000 such passes.
                    if (this.stopping) {
                        ++stopCount;
                        if (stopCount > 1000) {
                            this.finished = true;
                            break;
                        }

                        if (this.pending.isEmpty()) {
                            break;
                        }
                    }

                    step = 2;
                    // Checks in this order make busy override up: up and not busy gives 1, busy
                    // gives 3, and neither up nor busy gives 2.
                    if (netState != 1 && this.host.isTunnelUp() && !this.host.isTunnelBusy()) {
                        netState = 1;
                        this.host.enterStateOne("ts1");
                    } else if (netState != 3 && this.host.isTunnelBusy()) {
                        netState = 3;
                        this.host.enterStateTwo("ts2");
                    } else if (netState != 2 && !this.host.isTunnelUp() && !this.host.isTunnelBusy()) {
                        netState = 2;
                        this.host.enterStateThree("ts3");
                    }

                    int delayed = 0;

                    // Measures how long taking pending's monitor took; over 400 ms is logged at
                    // level 5.
                    long lockStart = PhoneEngine.nowMillis();
                    long gotAt;
                    int priority;
                    synchronized (this.pending) {
                        if (PhoneEngine.nowMillis() - lockStart > 400L
                            && !this.tunnel.skipWarn && this.host.logLevel >= 5) {
                            this.host.log(5,
                                "WARNING,delayed oop synchronized list get1 " + PhoneEngine.formatTime(PhoneEngine.nowMillis() - lockStart));
                        }

                        step = 6;

                        // wait releases the monitor so producers can enqueue; it is rechecked
                        // after each notify or timeout, every 60 ms in slowWait mode and otherwise
                        // every 2000 ms.
                        while (this.pending.isEmpty()) {
                            if (this.stopping || this.host == null) {
                                break;
                            }

                            if (this.host.slowWait) {
                                this.pending.wait(60L);
                            } else {
                                this.pending.wait(2000L);
                            }
                        }

                        // Still empty after the wait loop: leave when stopping, otherwise
                        // continue, which releases the monitor and rechecks the tunnel state
                        // first.
                        if (this.pending.isEmpty()) {
                            if (this.stopping || this.host == null) {
                                break;
                            }
                            continue;
                        }

                        gotAt = PhoneEngine.nowMillis();
                        step = 2501;
                        // When the last batch was held, new items are appended after it, keeping
                        // the order of arrival.
                        if (clearBatch != 0) {
                            this.batch.clear();
                        }

                        // 2: only kind 5 items, 0: none of kind 5, 1: mixed
                        priority = -1;
                        // priority is computed only from the newly taken items, not from held
                        // ones. Example: kinds 5, 5, 3 give 2, then 2, then 1.
                        for (int idx = 0; idx < this.pending.size(); ++idx) {
                            QueueItem item = (QueueItem) this.pending.get(idx);
                            if (item.kind == 5) {
                                if (priority == -1) {
                                    priority = 2;
                                } else if (priority == 0) {
                                    priority = 1;
                                }
                            } else if (priority == -1) {
                                priority = 0;
                            } else if (priority == 2) {
                                priority = 1;
                            }

                            this.batch.add(item);
                        }

                        step = 2502;
                        // Cleared while the monitor is still held, so no item enqueued between the
                        // copy and the clear can be lost.
                        this.pending.clear();
                    }
                    // Time spent copying under the lock: over 400 ms sets lastWarnTime, and over
                    // 800 ms sets delayed.
                    if (PhoneEngine.nowMillis() - gotAt > 400L && !this.tunnel.skipWarn) {
                        if (delayed == 0 && PhoneEngine.nowMillis() - gotAt > 800L) {
                            delayed = 1;
                        }

                        this.host.lastWarnTime = PhoneEngine.nowMillis();
                        if (this.host.logLevel >= 5) {
                            this.host.log(5,
                                "WARNING,delayed oop synchronized list get2 " + PhoneEngine.formatTime(PhoneEngine.nowMillis() - gotAt));
                        }
                    }

                    int size = this.batch.size();
                    if (size < 1) {
                        priority = 0;
                    }

                    step = 2503;
                    // The wait happens only if there have been fewer than 50 recent waits, the
                    // tunnel is not ready and batch holds under 30 items. Its result is ignored,
                    // and the batch is handled either way. Batches with all items of kind 5 get a
                    // cap of 200 and mixed batches 400.
                    if (this.waitCount < 50 && !this.tunnel.isReady() && this.batch.size() < 30) {
                        step = 2504;
                        if (this.host.logLevel >= 5) {
                            this.host.log(5, "WARNING, waiting for tunnel send state");
                        }

                        ++this.waitCount;
                        if (priority == 2) {
                            this.waitForSendUpTo(200);
                        } else if (priority == 1) {
                            this.waitForSendUpTo(400);
                        } else {
                            this.waitForSend();
                        }
                    } else if (this.waitCount > 0) {
                        this.waitCount /= 2;
                    }

                    // A batch is held only when host status is at least minStatus, every new item
                    // is kind 5, batch has at most 20 items, the last send was 0 to 9 ms ago,
                    // queued bytes are under maxBurst, and no warning came in the last 60 s. A
                    // negative difference means the clock went back and counts as elapsed.
                    step = 2505;
                    // shortly after a send, keep small batches queued so they go out together
                    if (this.host.getStatus() >= this.host.minStatus && priority >= 2 && size <= 20 && this.lastSendTime != 0L
                        && PhoneEngine.nowMillis() - this.lastSendTime < 10L
                        && PhoneEngine.nowMillis() - this.lastSendTime >= 0L && this.getQueuedBytes() < maxBurst
                        && (this.host.lastWarnTime == 0L
                        || PhoneEngine.nowMillis() - this.host.lastWarnTime >= 60000L
                        || PhoneEngine.nowMillis() - this.host.lastWarnTime < 0L)) {
                        // Nothing is sent on this pass. Since the loop then waits on an empty
                        // pending, held items go out only after another item is enqueued.
                        step = 2506;
                        clearBatch = 0;
                        if (this.host.logLevel >= 9) {
                            this.host.log(9,
                                "EVENT, kkkkkk caching on send " + PhoneEngine.formatCount(this.getQueuedBytes()));
                        }

                        this.host.pauseCaching(3L);
                    } else {
                        step = 7;
                        // fill is the byte count in packetBuffer; flushedInLoop records whether
                        // any flush happened inside the loop, which the tail checks to allow
                        // duplicate sends.
                        int fill = 0;
                        clearBatch = 1;
                        int flushedInLoop = 0;

                        for (int index = 0; index < size; ++index) {
                            step = 8;
                            QueueItem item = (QueueItem) this.batch.get(index);
                            step = 8001;
                            // A null item is skipped with a warning, and the rest of the batch is
                            // still packed.
                            if (item == null) {
                                step = 9;
                                if (this.host.logLevel >= 4 && !this.stopping) {
                                    this.host.log(4, "WARNING, tunnel sender buff null");
                                }
                            } else {
                                step = 8002;
                                // The test uses lastType, the kind of the previously packed item,
                                // which carries over from the last pass (15 at start). Once
                                // delayed is set and that kind is 5 or 6, lastType stops changing,
                                // so every later item of this batch is skipped.
                                if (delayed == 0 || lastType != 5 && lastType != 6) {
                                    step = 8003;
                                    // Flushes the buffer before appending when the packet or kind
                                    // changes, or on every kind 5 item in double send mode. It
                                    // also flushes when the item would not fit: maxFrame with 8
                                    // bytes spare below state 2, baseSize with 12 spare from
                                    // state 2 on. Example: state 3, fill 2000, item 200: 2212 > 2176,
                                    // so flush first.
                                    if (fill > 0 && (lastPacket != item.packet || lastType != item.kind
                                        || this.host.doubleSendMode > 0 && lastType == 5
                                        || this.tunnel.state < 2 && item.length + fill + 8 > this.host.maxFrame
                                        || this.tunnel.state >= 2 && item.length + fill + 12 > this.baseSize)) {
                                        step = 8004;
                                        long sendStart = PhoneEngine.nowMillis();
                                        flushedInLoop = 1;
                                        // Sends the bytes packed so far with the previous item's
                                        // packet and kind.
                                        this.sendTimed(lastPacket, lastType, this.packetBuffer, fill);
                                        if (PhoneEngine.nowMillis() - sendStart > 400L && !this.tunnel.skipWarn) {
                                            if (delayed == 0 && PhoneEngine.nowMillis() - sendStart > 800L) {
                                                delayed = 1;
                                            }

                                            this.host.lastWarnTime = PhoneEngine.nowMillis();
                                            if (this.host.logLevel >= 5) {
                                                this.host.log(5,
                                                    "WARNING,delayed oop sender Send1 " + PhoneEngine.formatTime(PhoneEngine.nowMillis() - sendStart));
                                            }
                                        }

                                        // Counts each flushed buffer once; duplicate sends below
                                        // are not added.
                                        PhoneEngine.totalSent += fill;
                                        step = 8005;
                                        // In double send mode, a kind 5 buffer of 21 to 610 bytes
                                        // is sent a second time, unless a warning came within the
                                        // last 60 s.
                                        if (this.host.doubleSendMode > 0 && lastType == 5 && fill > 20 && fill < 611
                                            && (this.host.lastWarnTime == 0L
                                            || PhoneEngine.nowMillis() - this.host.lastWarnTime > 60000L
                                            || PhoneEngine.nowMillis() - this.host.lastWarnTime < 0L)) {
                                            step = 8006;
                                            long retryStart = PhoneEngine.nowMillis();
                                            if (this.host.traceLevel >= 10) {
                                                this.host.log(9, "EVENT,tttttuuuuu double send b");
                                            }

                                            this.sendTimed(lastPacket, lastType, this.packetBuffer, fill);
                                            if (PhoneEngine.nowMillis() - retryStart > 400L && !this.tunnel.skipWarn) {
                                                if (delayed == 0 && PhoneEngine.nowMillis() - retryStart > 800L) {
                                                    delayed = 1;
                                                }

                                                this.host.lastWarnTime = PhoneEngine.nowMillis();
                                                if (this.host.logLevel >= 5) {
                                                    this.host.log(5,
                                                        "WARNING,delayed oop sender Send2 " + PhoneEngine.formatTime(PhoneEngine.nowMillis() - retryStart));
                                                }
                                            }
                                        } else if (this.host.doubleSendMode < 1 && this.tunnel.quality >= 100
                                            && this.host.sendLimit < 1 && lastType == 5 && fill > 20 && fill < 611
                                            && this.tunnel.state <= 5 && this.tunnel.burstLevel > 0 && this.tunnel.maxPayload() > 1400
                                            && (this.host.randomInt(0, 100) > 93 || this.tunnel.burstLevel > 1 && this.host.randomInt(0, 100) > 85)
                                            && (this.host.lastWarnTime == 0L
                                            || PhoneEngine.nowMillis() - this.host.lastWarnTime > 60000L
                                            || PhoneEngine.nowMillis() - this.host.lastWarnTime < 0L) && this.pending.isEmpty()) {
                                            // Outside double send mode, a duplicate needs quality
                                            // of at least 100, sendLimit below 1, tunnel state up
                                            // to 5, burstLevel above 0, maxPayload above 1400 and
                                            // an empty pending, plus a random draw above 93, or
                                            // above 85 when burstLevel exceeds 1.
                                            step = 8007;
                                            long retryStart = PhoneEngine.nowMillis();
                                            if (this.host.traceLevel >= 10) {
                                                this.host.log(9, "EVENT,tttttuuuuu double send c");
                                            }

                                            this.sendTimed(lastPacket, lastType, this.packetBuffer, fill);
                                            if (PhoneEngine.nowMillis() - retryStart > 400L && !this.tunnel.skipWarn) {
                                                if (delayed == 0 && PhoneEngine.nowMillis() - retryStart > 800L) {
                                                    delayed = 1;
                                                }

                                                this.host.lastWarnTime = PhoneEngine.nowMillis();
                                                if (this.host.logLevel >= 5) {
                                                    this.host.log(5,
                                                        "WARNING,delayed oop sender Send2 " + PhoneEngine.formatTime(PhoneEngine.nowMillis() - retryStart));
                                                }
                                            }
                                        }

                                        // Reset after the flush so the current item starts a new
                                        // buffer.
                                        fill = 0;
                                    }

                                    step = 8008;
                                    // Updated after the flush test so the next item is compared
                                    // against this one.
                                    lastPacket = item.packet;
                                    lastType = item.kind;
                                    // Every item after the first in a buffer is preceded by the
                                    // two bytes 2 and 30; items of 100 and 60 bytes give fill 100
                                    // + 2 + 60 = 162.
                                    if (fill > 0) {
                                        step = 8009;
                                        this.packetBuffer[fill] = 2;
                                        ++fill;
                                        this.packetBuffer[fill] = 30;
                                        ++fill;
                                    }

                                    step = 8010;
                                    // Zeroing item.length after the copy keeps getQueuedBytes from
                                    // counting bytes that are already in packetBuffer.
                                    System.arraycopy(item.data, 0, this.packetBuffer, fill, item.length);
                                    fill += item.length;
                                    item.length = 0;
                                    // An item queued more than 900 ms before this point sets
                                    // delayed, which can drop the remaining kind 5 and 6 items and
                                    // the final flush.
                                    if (delayed == 0 && PhoneEngine.nowMillis() - item.timestamp > 900L) {
                                        step = 8011;
                                        delayed = 1;
                                        this.host.lastWarnTime = PhoneEngine.nowMillis();
                                        if (this.host.logLevel >= 5) {
                                            this.host.log(5, "WARNING,delayed oop for buff item a " + PhoneEngine.formatTime(PhoneEngine.nowMillis() - item.timestamp) + " " + PhoneEngine.formatCount(size));
                                        }
                                    }
                                } else if (this.host.logLevel >= 9) {
                                    this.host.log(9, "WARNING, skip rtp on bigdelay");
                                }
                            }
                        }

                        step = 8012;
                        // When delayed is set and the last packed kind is 5 or 6, the packed bytes
                        // are not sent; fill is local, so they are dropped at the end of the pass.
                        if (fill > 0 && (delayed == 0 || lastType != 5 && lastType != 6)) {
                            step = 8013;
                            long sendStart = PhoneEngine.nowMillis();
                            this.sendTimed(lastPacket, lastType, this.packetBuffer, fill);
                            if (PhoneEngine.nowMillis() - sendStart > 400L && !this.tunnel.skipWarn) {
                                if (delayed == 0 && PhoneEngine.nowMillis() - sendStart > 800L) {
                                    delayed = 1;
                                }

                                this.host.lastWarnTime = PhoneEngine.nowMillis();
                                if (this.host.logLevel >= 5) {
                                    this.host.log(5,
                                        "WARNING,delayed oop sender Send3 " + PhoneEngine.formatTime(PhoneEngine.nowMillis() - sendStart));
                                }
                            }

                            PhoneEngine.totalSent += fill;
                            // flushedInLoop == 0 means no flush happened inside the loop, so the whole
                            // batch went out as this one buffer.
                            if (flushedInLoop == 0 && this.host.doubleSendMode > 0 && lastType == 5 && fill > 20 && fill < 611
                                && (this.host.lastWarnTime == 0L
                                || PhoneEngine.nowMillis() - this.host.lastWarnTime > 60000L
                                || PhoneEngine.nowMillis() - this.host.lastWarnTime < 0L)) {
                                // Same double send rule as inside the loop, applied only when the
                                // whole batch went out as this one buffer.
                                step = 8014;
                                long retryStart = PhoneEngine.nowMillis();
                                if (this.host.traceLevel >= 10) {
                                    this.host.log(9, "EVENT,tttttuuuuu double send e");
                                }

                                this.sendTimed(lastPacket, lastType, this.packetBuffer, fill);
                                if (PhoneEngine.nowMillis() - retryStart > 400L && !this.tunnel.skipWarn) {
                                    if (delayed == 0 && PhoneEngine.nowMillis() - retryStart > 800L) {
                                        delayed = 1;
                                    }

                                    this.host.lastWarnTime = PhoneEngine.nowMillis();
                                    if (this.host.logLevel >= 5) {
                                        this.host.log(5,
                                            "WARNING,delayed oop sender Send2 " + PhoneEngine.formatTime(PhoneEngine.nowMillis() - retryStart));
                                    }
                                }
                            } else if (flushedInLoop == 0 && this.host.doubleSendMode < 1 && this.tunnel.quality >= 100
                                && this.host.sendLimit < 1 && lastType == 5 && fill > 20 && fill < 611
                                && this.tunnel.state <= 5 && this.tunnel.burstLevel > 0 && this.tunnel.maxPayload() > 1400
                                && (this.host.randomInt(0, 100) > 93 || this.tunnel.burstLevel > 1 && this.host.randomInt(0, 100) > 85)
                                && (this.host.lastWarnTime == 0L
                                || PhoneEngine.nowMillis() - this.host.lastWarnTime > 60000L
                                || PhoneEngine.nowMillis() - this.host.lastWarnTime < 0L) && this.pending.isEmpty()) {
                                // Same random duplicate rule as inside the loop, again only when
                                // no flush happened inside it.
                                step = 8015;
                                long retryStart = PhoneEngine.nowMillis();
                                if (this.host.traceLevel >= 10) {
                                    this.host.log(10, "EVENT,tttttuuuuu double send f");
                                }

                                this.sendTimed(lastPacket, lastType, this.packetBuffer, fill);
                                if (PhoneEngine.nowMillis() - retryStart > 400L && !this.tunnel.skipWarn) {
                                    if (delayed == 0 && PhoneEngine.nowMillis() - retryStart > 800L) {
                                        delayed = 1;
                                    }

                                    this.host.lastWarnTime = PhoneEngine.nowMillis();
                                    if (this.host.logLevel >= 5) {
                                        this.host.log(5,
                                            "WARNING,delayed oop sender Send2 " + PhoneEngine.formatTime(PhoneEngine.nowMillis() - retryStart));
                                    }
                                }
                            } else if (lastType == 5 && delayed == 0 && this.tunnel.quality >= 70
                                && (this.host.lastWarnTime == 0L
                                || PhoneEngine.nowMillis() - this.host.lastWarnTime > 60000L
                                || PhoneEngine.nowMillis() - this.host.lastWarnTime < 0L) && this.pending.isEmpty()) {
                                // Probes need a kind 5 buffer that was not delayed, quality of at
                                // least 70, no warning in the last 60 s and an empty pending.
                                step = 8016;
                                // every probeInterval-th batch is followed by a random-sized dummy packet
                                ++probeCount;
                                // A new interval is drawn by quality band: at least 110 gives 1 to
                                // 8, at least 100 gives 1 to 14, at least 85 gives 1 to 20, and
                                // otherwise 1 to 30. burstLevel 0 multiplies it by 6 and
                                // burstLevel 1 by 3, so quality 105 with burstLevel 0 can give up
                                // to 84.
                                if (probeCount == probeInterval) {
                                    step = 8400;
                                    probeCount = 0;
                                    if (this.tunnel.quality >= 110) {
                                        probeInterval = this.host.randomInt(1, 8);
                                    } else if (this.tunnel.quality >= 100) {
                                        probeInterval = this.host.randomInt(1, 14);
                                    } else if (this.tunnel.quality >= 85) {
                                        probeInterval = this.host.randomInt(1, 20);
                                    } else {
                                        probeInterval = this.host.randomInt(1, 30);
                                    }

                                    if (this.tunnel.burstLevel < 1) {
                                        probeInterval *= 6;
                                    } else if (this.tunnel.burstLevel < 2) {
                                        probeInterval *= 3;
                                    }

                                    step = 8401;
                                    // Probe length bands: a roll above 95 gives 1 to 1450, 79 to
                                    // 95 gives 690 to 1450, below 4 gives 1 to 100, and otherwise
                                    // 1 to 14.
                                    int roll = this.host.randomInt(1, 100);
                                    int probeLen;
                                    if (roll > 95) {
                                        probeLen = this.host.randomInt(1, 1450);
                                    } else if (roll > 78) {
                                        probeLen = this.host.randomInt(690, 1450);
                                    } else if (roll < 4) {
                                        probeLen = this.host.randomInt(1, 100);
                                    } else {
                                        probeLen = this.host.randomInt(1, 14);
                                    }

                                    step = 8402;
                                    // Any tunnel state other than 0 replaces both draws with a
                                    // short probe of 1 to 14 and an interval of 1 to 80.
                                    if (this.tunnel.state != 0) {
                                        probeLen = this.host.randomInt(1, 14);
                                        probeInterval = this.host.randomInt(1, 80);
                                    }

                                    // With more than one channel, state below 2, an empty pending
                                    // and a random draw above 84, the probe is preceded by a 1 ms
                                    // or 0 ms sleep; only its timing changes.
                                    if (this.tunnel.channels > 1 && this.host.randomInt(0, 100) > 84 && this.tunnel.state < 2 && this.pending.isEmpty()) {
                                        step = 8403;
                                        if (this.host.randomInt(0, 100) > 50) {
                                            if (this.host.traceLevel >= 9) {
                                                this.host.log(10,
                                                    "EVENT,tttttuuuuu send fk packet delayed 1 " + PhoneEngine.formatCount(probeLen));
                                            }

                                            Thread.sleep(1L);
                                        } else {
                                            if (this.host.traceLevel >= 9) {
                                                this.host.log(10,
                                                    "EVENT,tttttuuuuu send fk packet delayed 0 " + PhoneEngine.formatCount(probeLen));
                                            }

                                            Thread.sleep(0L);
                                        }
                                    } else if (this.host.traceLevel >= 9) {
                                        this.host.log(10,
                                            "EVENT,tttttuuuuu send fk packet " + PhoneEngine.formatCount(probeLen));
                                    }

                                    step = 807;
                                    long probeStart = PhoneEngine.nowMillis();
                                    // Rewrites bytes at random strides from position 6 to 10
                                    // onward and below probeLen, so consecutive probes differ.
                                    int startPos = this.host.randomInt(6, 10);
                                    int stepSize = this.host.randomInt(1, 20);

                                    for (int pos = startPos; pos < probeLen; pos += stepSize) {
                                        probe[pos] = (byte) this.host.random.nextInt();
                                    }

                                    // Adding 5 makes every probe at least 6 bytes, so the fixed
                                    // leading bytes are always included.
                                    probeLen += 5;
                                    // Sent with kind 15 and the packet of the last item sent.
                                    this.sendTimed(lastPacket, 15, probe, probeLen);
                                    step = 8405;
                                    if (PhoneEngine.nowMillis() - probeStart > 400L && !this.tunnel.skipWarn) {
                                        step = 8407;
                                        if (delayed == 0 && PhoneEngine.nowMillis() - probeStart > 800L) {
                                            delayed = 1;
                                        }

                                        this.host.lastWarnTime = PhoneEngine.nowMillis();
                                        if (this.host.logLevel >= 5) {
                                            this.host.log(5,
                                                "WARNING,delayed oop sender Send5 " + PhoneEngine.formatTime(PhoneEngine.nowMillis() - probeStart));
                                        }
                                    }
                                }
                            }
                        }

                        step = 8018;
                        // Emptied after every sending pass; only a held batch survives to the next
                        // take.
                        this.batch.clear();
                        step = 16;
                    }
                } catch (Throwable e) {
                    // The log carries step to show where the pass failed; after a 20 ms pause,
                    // unless stopping, every queued item is dropped and the loop goes on.
                    this.host.logError(3, "tsenderthread " + PhoneEngine.formatCount(step), e);
                    if (!this.stopping) {
                        PhoneEngine.sleepMillis(20L);
                    }

                    this.resetQueues();

                    try {
                        this.batch.clear();
                    } catch (Throwable e1) {
                    }
                }
            }

            // Marks stopping even when the loop ended some other way, such as a null host.
            this.signalStop();
        } catch (Throwable e) {
            // Reached only for exceptions outside the per-pass catch, such as in setup before the
            // loop.
            PhoneEngine.fatal("FATALCATCH: jhfsd56gf");
        }

        // Cleared on both the normal path and the fatal path, after the loop has ended.
        this.running = false;
    }
}
