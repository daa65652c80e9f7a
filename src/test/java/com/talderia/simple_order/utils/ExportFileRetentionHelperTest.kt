/*
 * Checks, under Robolectric, how ExportFileRetentionHelper treats the app's external Downloads
 * folder. Pruning deletes the exports with the oldest modification times until 100 are left, and
 * leaves a .txt file alone. Clearing removes every .xls, .xlsx and .csv file, whatever the case of
 * the extension, and keeps the rest.
 */
package com.talderia.simple_order.utils

import android.os.Environment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File

@RunWith(RobolectricTestRunner::class)
class ExportFileRetentionHelperTest {

    private val context = RuntimeEnvironment.getApplication()
    private val dir = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)!!

    /**
     * Writes a one-byte file and sets its modification time, which the assertions below treat as
     * its age.
     */
    private fun export(name: String, modified: Long) =
        File(dir, name).apply { writeText("x"); setLastModified(modified) }

    @Test
    fun pruneKeepsTheNewestHundredExportsAndOtherFiles() {
        val oldest = export("oldest.xls", 1_000L)
        val older = export("older.CSV", 2_000L)
        // These 100 files are dated 10 s to 109 s. With the two above there are 102 exports, so
        // exactly the two oldest are over the limit.
        repeat(100) { export("order$it.xlsx", 10_000L + it * 1_000L) }
        // Time 0 makes the note the oldest file of all, so it survives only because a .txt file is
        // not an export.
        val note = export("note.txt", 0L)

        ExportFileRetentionHelper.pruneExportFiles(context)

        assertFalse(oldest.exists())
        assertFalse(older.exists())
        assertTrue(note.exists())
        assertEquals(100, dir.listFiles()!!.count { it.extension == "xlsx" })
    }

    @Test
    fun pruneLeavesAHundredOrFewerAlone_clearRemovesOnlyExports() {
        val first = export("a.xls", 1_000L)
        val note = export("note.txt", 0L)
        // These 99 files and a.xls make exactly 100 exports, so pruning deletes none, not even the
        // oldest.
        repeat(99) { export("order$it.csv", 10_000L + it) }

        ExportFileRetentionHelper.pruneExportFiles(context)
        assertTrue(first.exists())

        ExportFileRetentionHelper.clearAllExportFiles(context)
        // The note is the only file left, so clearing removed the .xls and the .csv files alike.
        assertEquals(listOf(note), dir.listFiles()!!.toList())
    }
}
