package gallery

import android.content.ContentUris
import android.os.Bundle
import android.provider.MediaStore
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.GridView
import android.widget.ListView
import android.widget.TextView
import androidx.fragment.app.Fragment
import app.picker.AlbumAdapter
import app.picker.GridAdapter
import com.caltefen.fitpix.R
import com.caltefen.lovecollage.editor.featuresfoto.picker.fragment.ImagePagerFragment
import entries.SortedEntry
import model.PhotoItem
import java.io.File
import java.util.Date

/**
 * Photo grid of the picker with its album list. Photos come from the media store, newest first;
 * the first album holds them all, the others one folder each, sorted by folder path. A tap hands
 * the photo to the listener; with preview enabled a long press shows the album full size.
 */
class PickerFragment : Fragment() {

    private val albums = ArrayList<SortedEntry>()
    private val albumPhotos = ArrayList<ArrayList<SortedEntry>>()
    private val photosByUri = HashMap<String, PhotoItem>()
    private val shownPhotos = ArrayList<SortedEntry>()
    private var listener: ((PhotoItem) -> Unit)? = null

    fun setOnPhotoSelectedListener(listener: (PhotoItem) -> Unit) {
        this.listener = listener
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.__picker_fragment_photo_picker, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        loadPhotos(requireArguments().getBoolean(ARG_SHOW_GIF))
        val albumName = view.findViewById<TextView>(R.id.albumName)!!
        val albumList = view.findViewById<ListView>(R.id.albumList)!!
        val grid = view.findViewById<GridView>(R.id.photoGrid)!!
        grid.numColumns = requireArguments().getInt(ARG_COLUMN, 3)

        val gridAdapter = object : GridAdapter(requireActivity(), R.layout.piclist_item_grid, shownPhotos) {
            override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
                val cell = super.getView(position, convertView, parent)
                if (requireArguments().getBoolean(ARG_PREVIEW_ENABLED)) cell.setOnLongClickListener { showPreview(position); true }
                return cell
            }
        }
        gridAdapter.setListener { entry -> photosByUri[entry.key]?.let { listener?.invoke(it) } }
        grid.adapter = gridAdapter

        val albumAdapter = AlbumAdapter(requireActivity(), R.layout.piclist_item_album, albums)
        albumAdapter.setListener { position ->
            showAlbum(position, albumName, gridAdapter)
            albumList.visibility = View.GONE
        }
        albumList.adapter = albumAdapter
        albumName.setOnClickListener {
            albumList.visibility = if (albumList.visibility == View.VISIBLE) View.GONE else View.VISIBLE
        }
        showAlbum(0, albumName, gridAdapter)
    }

    private fun showAlbum(position: Int, albumName: TextView, adapter: GridAdapter) {
        shownPhotos.clear()
        if (position < albums.size) {
            shownPhotos.addAll(albumPhotos[position])
            albumName.text = albums[position].title
        }
        adapter.notifyDataSetChanged()
    }

    private fun showPreview(position: Int) {
        val pager = ImagePagerFragment()
        pager.arguments = Bundle().apply {
            putStringArray("PATHS", shownPhotos.map { it.subtitle }.toTypedArray())
            putInt("ARG_CURRENT_ITEM", position)
        }
        parentFragmentManager.beginTransaction().add(id, pager).addToBackStack(null).commit()
    }

    /** Reads the media store into one "all photos" album followed by one album per folder. */
    private fun loadPhotos(showGif: Boolean) {
        albums.clear()
        albumPhotos.clear()
        photosByUri.clear()
        val all = ArrayList<SortedEntry>()
        val folders = HashMap<String, Pair<SortedEntry, ArrayList<SortedEntry>>>()
        val projection = arrayOf(
            MediaStore.Images.Media._ID, MediaStore.Images.Media.DATA, MediaStore.Images.Media.BUCKET_DISPLAY_NAME,
            MediaStore.Images.Media.DATE_ADDED
        )
        val selection = if (showGif) null else MediaStore.Images.Media.MIME_TYPE + "!=?"
        val args = if (showGif) null else arrayOf("image/gif")
        requireContext().contentResolver.query(
            MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection, selection, args,
            MediaStore.Images.Media.DATE_ADDED + " DESC"
        )?.use { cursor ->
            while (cursor.moveToNext()) {
                val id = cursor.getLong(0)
                val path = cursor.getString(1) ?: continue
                val uri = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, id)
                photosByUri[uri.toString()] = PhotoItem(id, path, Date(cursor.getLong(3) * 1000), uri)
                val entry = SortedEntry(id.toString(), path, uri.toString())
                all.add(entry)
                val folder = File(path).parent ?: ""
                folders.getOrPut(folder) {
                    SortedEntry(cursor.getString(2) ?: File(folder).name, path, folder) to ArrayList()
                }.second.add(entry)
            }
        }
        albums.add(SortedEntry(getString(R.string.picker_all_photos), all.firstOrNull()?.subtitle ?: "", ""))
        albumPhotos.add(all)
        for (album in folders.values.sortedBy { it.first }) {
            albums.add(album.first)
            albumPhotos.add(album.second)
        }
    }

    companion object {
        private const val ARG_SHOW_CAMERA = "SHOW_CAMERA"
        private const val ARG_SHOW_GIF = "SHOW_GIF"
        private const val ARG_PREVIEW_ENABLED = "PREVIEW_ENABLED"
        private const val ARG_COLUMN = "column"
        private const val ARG_MAX_COUNT = "MAX_COUNT"
        private const val ARG_ORIGINAL_PHOTOS = "ORIGINAL_PHOTOS"

        fun newInstance(
            showCamera: Boolean, showGif: Boolean, previewEnable: Boolean, column: Int, maxCount: Int,
            originalPhotos: ArrayList<String>?
        ): PickerFragment = PickerFragment().apply {
            arguments = Bundle().apply {
                putBoolean(ARG_SHOW_CAMERA, showCamera)
                putBoolean(ARG_SHOW_GIF, showGif)
                putBoolean(ARG_PREVIEW_ENABLED, previewEnable)
                putInt(ARG_COLUMN, column)
                putInt(ARG_MAX_COUNT, maxCount)
                putStringArrayList(ARG_ORIGINAL_PHOTOS, originalPhotos)
            }
        }
    }
}
