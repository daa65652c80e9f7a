/*
 * Jobs run one at a time on a single background thread. Each job is written whole through the
 * shared print manager before the next one starts, and unfinished counts the jobs accepted but not
 * yet written.
 */
package cn.synerel.dw.bluetoothprinterlib.buletooth.print

import cn.synerel.dw.bluetoothprinterlib.BluetoothPrintManager
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicInteger

/**
 * 蓝牙打印任务依次在一个后台线程上写入打印机
 */
object PrintQueue {
    private val executor = Executors.newSingleThreadExecutor()
    private val unfinished = AtomicInteger()

    @Volatile
    private var batchContinuousPrint = false

    /**
     * 批量连续打印：开启时新任务排在未打完的任务之后；关闭时，打印中再提交的任务直接算失败，
     * 避免重复点击打出两份。
     */
    @JvmStatic
    fun setBatchContinuousPrint(continuous: Boolean) {
        batchContinuousPrint = continuous
    }

    /** [onResult] 在打印线程上回调，true 表示数据已全部写入 */
    fun add(data: ByteArray, onResult: (Boolean) -> Unit) {
        if (!batchContinuousPrint && unfinished.get() > 0) {
            onResult(false)
            return
        }
        unfinished.incrementAndGet()
        executor.execute {
            val success = BluetoothPrintManager.getInstance().write(data)
            // The count drops before onResult runs, so a job submitted from inside the callback is
            // not refused because of this finished one.
            unfinished.decrementAndGet()
            onResult(success)
        }
    }
}
