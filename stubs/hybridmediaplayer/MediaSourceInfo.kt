// Stand-in for MediaSourceInfo of the HybridMediaPlayer library (com.github.mkaflowski:HybridMediaPlayer);
// not the real library. Describes one source of a playlist; ExoMediaPlayer plays its url.
package hybridmediaplayer

class MediaSourceInfo private constructor(
    val title: String,
    val author: String,
    val imageUrl: String,
    val url: String
) {

    class Builder {
        private var title: String = ""
        private var author: String = ""
        private var imageUrl: String = ""
        private var url: String = ""

        fun setTitle(title: String) = apply { this.title = title }

        fun setAuthor(author: String) = apply { this.author = author }

        fun setImageUrl(imageUrl: String) = apply { this.imageUrl = imageUrl }

        // A web address or a local file path.
        fun setUrl(url: String) = apply { this.url = url }

        fun build() = MediaSourceInfo(title, author, imageUrl, url)
    }
}
