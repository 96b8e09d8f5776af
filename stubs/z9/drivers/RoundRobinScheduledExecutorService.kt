// Stand-in for the z9 daemon platform (not part of this project): the drivers' executor.
package z9.drivers

import java.util.concurrent.ScheduledThreadPoolExecutor
import java.util.concurrent.ThreadFactory
import java.util.concurrent.TimeUnit

/**
 * A ScheduledThreadPoolExecutor of numThreads threads, created in threadGroup and named after name.
 */
class RoundRobinScheduledExecutorService private constructor(
    numThreads: Int,
    private val threadFactory: GroupThreadFactory,
) : ScheduledThreadPoolExecutor(numThreads, threadFactory) {

    constructor(threadGroup: ThreadGroup, name: String, numThreads: Int) :
            this(numThreads, GroupThreadFactory(threadGroup, name))

    private class GroupThreadFactory(val threadGroup: ThreadGroup, val name: String) : ThreadFactory {
        val threads = mutableListOf<Thread>()

        @Synchronized
        override fun newThread(r: Runnable): Thread =
                Thread(threadGroup, r, "$name-${threads.size}").also { threads.add(it) }
    }

    val allThreads: List<Thread>
        get() = synchronized(threadFactory) { threadFactory.threads.toList() }

    /** Waits up to millis for the executor to terminate after shutdown. */
    fun join(millis: Int) {
        awaitTermination(millis.toLong(), TimeUnit.MILLISECONDS)
    }
}
