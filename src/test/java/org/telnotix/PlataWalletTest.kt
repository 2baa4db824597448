package org.telnotix

import java.io.File
import java.nio.file.Files
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PlataWalletTest {
    private val dir: File = Files.createTempDirectory("wallet").toFile()
    private fun wallet(name: String) = PlataWallet(File(dir, name).path, File(dir, "genesis.json").path, emptyList())

    @Test
    fun createdWordsRestoreTheSameAddress() {
        val made = wallet("a.json")
        val address = made.address()
        val words = made.backupWords()
        assertEquals(24, words.size)
        assertTrue(Address.isValid(address))
        assertEquals(address, made.addressIfOpens())

        assertEquals(address, wallet("b.json").restore(words.joinToString(" ")))
        assertEquals(words, wallet("b.json").backupWords())
    }

    @Test
    fun wordsOfNoWalletGiveNull() {
        // Fixed words, so the check never passes by chance (a swap of a new wallet's words does, once in 256):
        // a founder's 24 words with the first two swapped.
        val words = File("stubs/plata_node/founders.txt").readLines()[0].split(" ").drop(1)
        val swapped = listOf(words[1], words[0]) + words.drop(2)
        assertNull(wallet("b.json").restore(swapped.joinToString(" ")))
        assertNull(wallet("c.json").restore("not a wallet"))
    }
}
