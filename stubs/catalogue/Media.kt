// Stands in for the files archive.org and Feedbooks host (chapter MP3s, covers, EPUB books):
// built on request by CatalogueServer from the catalogue's data.
package catalogue

import java.awt.Color
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.util.zip.CRC32
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import javax.imageio.ImageIO

object Media {

    fun esc(text: String) = text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")

    /** Silent MPEG-1 Layer III, 128 kbps, 44.1 kHz mono: 417-byte frames of 1152 samples, all-zero side info. */
    fun mp3(seconds: Int): ByteArray {
        val frame = ByteArray(417)
        frame[0] = 0xFF.toByte()
        frame[1] = 0xFB.toByte()
        frame[2] = 0x90.toByte()
        frame[3] = 0xC4.toByte()
        // Every file is the same silent frame repeated seconds*44100/1152+1 times, so 2 seconds
        // gives 77 frames and 32,109 bytes, where archive.org chapter files hold recorded audio.
        return ByteArray((seconds * 44100 / 1152 + 1) * frame.size) { frame[it % frame.size] }
    }

    /** A cover of one solid colour picked from [key]. */
    fun jpeg(key: String, width: Int, height: Int): ByteArray {
        val image = BufferedImage(width, height, BufferedImage.TYPE_INT_RGB)
        val rgb = Color.HSBtoRGB((key.hashCode() and 0xFFFF) / 65535f, 0.5f, 0.75f)
        image.setRGB(0, 0, width, height, IntArray(width * height) { rgb }, 0, width)
        return ByteArrayOutputStream().also { ImageIO.write(image, "jpg", it) }.toByteArray()
    }

    /** EPUB 2: stored mimetype first, container.xml, OPF with manifest and spine, NCX, one XHTML per chapter. */
    fun epub(book: EbookItem): ByteArray {
        val out = ByteArrayOutputStream()
        ZipOutputStream(out).use { zip ->
            val mimetype = "application/epub+zip".toByteArray()
            zip.putNextEntry(ZipEntry("mimetype").apply {
                method = ZipEntry.STORED
                size = mimetype.size.toLong()
                crc = CRC32().apply { update(mimetype) }.value
            })
            zip.write(mimetype)
            val put = { name: String, text: String -> zip.putNextEntry(ZipEntry(name)); zip.write(text.toByteArray()) }
            val uid = "urn:catalogue:book:${book.id}"
            val head = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
            put("META-INF/container.xml", head + "<container version=\"1.0\" xmlns=\"urn:oasis:names:tc:opendocument:xmlns:container\">" +
                    "<rootfiles><rootfile full-path=\"OEBPS/content.opf\" media-type=\"application/oebps-package+xml\"/></rootfiles></container>")
            val chapters = book.chapters.indices
            put("OEBPS/content.opf", head + "<package xmlns=\"http://www.idpf.org/2007/opf\" version=\"2.0\" unique-identifier=\"uid\">" +
                    "<metadata xmlns:dc=\"http://purl.org/dc/elements/1.1/\"><dc:identifier id=\"uid\">$uid</dc:identifier>" +
                    "<dc:title>${esc(book.title)}</dc:title><dc:creator>${esc(book.author)}</dc:creator><dc:language>${book.language}</dc:language></metadata>" +
                    "<manifest><item id=\"ncx\" href=\"toc.ncx\" media-type=\"application/x-dtbncx+xml\"/>" +
                    chapters.joinToString("") { "<item id=\"ch${it + 1}\" href=\"ch${it + 1}.xhtml\" media-type=\"application/xhtml+xml\"/>" } +
                    "</manifest><spine toc=\"ncx\">" + chapters.joinToString("") { "<itemref idref=\"ch${it + 1}\"/>" } + "</spine></package>")
            put("OEBPS/toc.ncx", head + "<ncx xmlns=\"http://www.daisy.org/z3986/2005/ncx/\" version=\"2005-1\">" +
                    "<head><meta name=\"dtb:uid\" content=\"$uid\"/></head><docTitle><text>${esc(book.title)}</text></docTitle><navMap>" +
                    chapters.joinToString("") {
                        "<navPoint id=\"np${it + 1}\" playOrder=\"${it + 1}\"><navLabel><text>${esc(book.chapters[it].title)}</text></navLabel>" +
                                "<content src=\"ch${it + 1}.xhtml\"/></navPoint>"
                    } + "</navMap></ncx>")
            for (i in chapters) {
                val chapter = book.chapters[i]
                put("OEBPS/ch${i + 1}.xhtml", head + "<html xmlns=\"http://www.w3.org/1999/xhtml\"><head><title>${esc(chapter.title)}</title></head>" +
                        "<body><h2>${esc(chapter.title)}</h2>" + chapter.text.split("\n").joinToString("") { "<p>${esc(it)}</p>" } + "</body></html>")
            }
        }
        return out.toByteArray()
    }
}
