package com.dradano.server.library.service.background

/**
 * The service's running tasks. The service is dead, and stops, once it is killable, runs no task
 * and has been idle for IDLE_TIME.
 */
internal object BackgroundServiceTasks {

    private const val IDLE_TIME = 60 * 1000L

    private val running = mutableSetOf<Long>()
    private var killable = true
    private var idleSince = System.currentTimeMillis()

    @Synchronized
    fun updateIdle() {
        idleSince = System.currentTimeMillis()
    }

    @Synchronized
    fun isDead() = killable && running.isEmpty() && System.currentTimeMillis() - idleSince > IDLE_TIME

    @Synchronized
    fun setTaskRunning(taskId: Long, taskRunning: Boolean) {
        if (taskRunning) running.add(taskId) else running.remove(taskId)
        updateIdle()
    }

    @Synchronized
    fun isTaskRunning(taskId: Long) = running.contains(taskId)

    @Synchronized
    fun setKillable(killable: Boolean) {
        this.killable = killable
        updateIdle()
    }
}
