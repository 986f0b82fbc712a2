/*
 * Tests SelImageActivity opened from a plan screen, with MediaStoreStandIn registered as the media
 * provider. setUp adds ten camera pictures, two pictures in a Trip album and one video to the
 * store, starts the main screen and composes an empty plan. picker then opens the picker from the
 * plan's picture button on the given tab. Tests poll with Device.waitFor until the expected number
 * of tiles or rows shows, click, and read the chosen paths back from the picker's result.
 */
package com.jd.mmfriend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.jd.mmfriend.adapter.FileItem;
import com.jd.mmfriend.category.MediaPickerFragment;
import com.jd.mmfriend.category.PhotoItemView;
import com.jd.mmfriend.category.PhotoPickerFragment;
import com.jd.mmfriend.ui.AddContent;
import com.jd.mmfriend.ui.MainActivity;
import com.jd.mmfriend.ui.SelImageActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Picking pictures and a video with SelImageActivity's three tabs. */
@RunWith(RobolectricTestRunner.class)
public class PickerTest {
	MediaStoreStandIn media;
	MainActivity main;
	AddContent add;
	List<String> camera = new ArrayList<>();

	@Before
	public void setUp() {
		Device.prepare();
		// Registered under the media authority, so the app's queries reach this store; the
		// reference is kept so a test can edit rows.
		media = Robolectric.setupContentProvider(MediaStoreStandIn.class, "media");
		for (int i = 0; i < 10; i++) {
			// Each picture exists on disk and is indexed; camera keeps their paths in order.
			camera.add(Device.picture("DCIM/Camera", "c" + i + ".jpg"));
			media.add("images", new File(camera.get(i)));
		}
		media.add("images", new File(Device.picture("Pictures/Trip", "t1.jpg")));
		media.add("images", new File(Device.picture("Pictures/Trip", "t2.jpg")));
		media.add("video", new File(Device.picture("Movies", "clip.mp4")));
		main = Device.start();
		add = PlanTest.compose(main, "", new ArrayList<String>());
	}

	SelImageActivity picker(int tab) {
		Device.click(add, R.id.imgPic);
		SelImageActivity picker = Device.next(add, SelImageActivity.class);
		((ViewPager) picker.findViewById(R.id.container)).setCurrentItem(tab);
		Device.idle();
		return picker;
	}

	static <T extends Fragment> T page(SelImageActivity picker, int tab, Class<T> type) {
		// Relies on the fragment manager's list being in tab order.
		Fragment page = picker.getSupportFragmentManager().getFragments().get(tab);
		return type.cast(page);
	}

	static List<PhotoItemView> tiles(Fragment grid, int count) {
		TableLayout table = grid.getView().findViewById(R.id.tl);
		List<PhotoItemView> tiles = new ArrayList<>();
		// The grid fills in after the page shows, so tiles are gathered only once their count
		// matches; they are read row by row, in table order.
		Device.waitFor(() -> countTiles(table) == count);
		for (int r = 0; r < table.getChildCount(); r++) {
			TableRow row = (TableRow) table.getChildAt(r);
			for (int i = 0; i < row.getChildCount(); i++) {
				tiles.add((PhotoItemView) row.getChildAt(i));
			}
		}
		return tiles;
	}

	static int countTiles(TableLayout table) {
		int n = 0;
		for (int r = 0; r < table.getChildCount(); r++) {
			n += ((ViewGroup) table.getChildAt(r)).getChildCount();
		}
		return n;
	}

	List<String> picked(SelImageActivity picker) {
		// The picker must have finished with RESULT_OK; the chosen paths come back in the PICS
		// list.
		assertTrue(picker.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
		return shadowOf(picker).getResultIntent().getStringArrayListExtra("PICS");
	}

	@Test
	public void allPicturesTabTakesNineAndRefusesTheTenth() {
		// A picture the media store knows no name for is listed too.
		media.db.execSQL("update images set _display_name = null where _data = ?", new Object[] {camera.get(0)});
		SelImageActivity picker = picker(0);
		PhotoPickerFragment grid = page(picker, 0, PhotoPickerFragment.class);
		// Twelve tiles: the ten camera pictures, the one with no name included, and the two Trip
		// ones.
		List<PhotoItemView> tiles = tiles(grid, 12);
		// Of ten clicks, the tenth is refused with the nine-selected toast and stays unchecked.
		for (PhotoItemView tile : tiles.subList(0, 10)) {
			tile.performClick();
		}
		assertEquals("已选择9张图片！", ShadowToast.getTextOfLatestToast());
		assertFalse(tiles.get(9).checkBox.isChecked());
		grid.getView().findViewById(R.id.imgDone).performClick();
		List<String> picked = picked(picker);
		assertEquals(9, picked.size());
		Device.result(add, picker);
		// The plan shows one thumbnail per picture across its three rows ll1 to ll3, nine in all.
		assertEquals(9, ((ViewGroup) add.findViewById(R.id.ll1)).getChildCount()
				+ ((ViewGroup) add.findViewById(R.id.ll2)).getChildCount()
				+ ((ViewGroup) add.findViewById(R.id.ll3)).getChildCount());
	}

	@Test
	public void albumTabOpensAnAlbumAndTakesItsPicturesUpToNine() {
		// The plan already holds eight pictures, so only one more may be chosen and the label
		// reads (8/9).
		add = PlanTest.compose(main, "", camera.subList(0, 8));
		SelImageActivity picker = picker(1);
		MediaPickerFragment albums = page(picker, 1, MediaPickerFragment.class);
		ListView list = albums.getView().findViewById(R.id.file_list_view);
		Device.waitFor(() -> list.getAdapter().getCount() == 2);
		String first = ((FileItem) list.getAdapter().getItem(0)).name;
		String second = ((FileItem) list.getAdapter().getItem(1)).name;
		assertEquals(Arrays.asList("Camera", "Trip"), Arrays.asList(first, second));
		// Position 1 is Trip; opening it hides the album list and shows the album's pictures in a
		// child fragment.
		list.performItemClick(null, 1, 0);
		Device.idle();
		assertEquals(View.GONE, list.getVisibility());
		Fragment album = albums.getChildFragmentManager().getFragments().get(0);
		List<PhotoItemView> tiles = tiles(album, 2);
		assertEquals("(8/9)", ((TextView) album.getView().findViewById(R.id.lblInfo)).getText().toString());
		tiles.get(0).performClick();
		// The first Trip picture makes nine, the second is refused, and the result holds only the
		// one new path.
		tiles.get(1).performClick();
		assertEquals("已选择9张图片！", ShadowToast.getTextOfLatestToast());
		album.getView().findViewById(R.id.imgDone).performClick();
		assertEquals(1, picked(picker).size());
		assertTrue(picked(picker).get(0).contains("/Pictures/Trip/"));
	}

	@Test
	public void videoTabTakesOneVideo() {
		SelImageActivity picker = picker(2);
		MediaPickerFragment videos = page(picker, 2, MediaPickerFragment.class);
		ListView list = videos.getView().findViewById(R.id.file_list_view);
		Device.waitFor(() -> list.getAdapter().getCount() == 1);
		// The single video is chosen by clicking its row, and Done returns its path.
		list.performItemClick(null, 0, 0);
		videos.getView().findViewById(R.id.imgDone).performClick();
		assertEquals(1, picked(picker).size());
		assertTrue(picked(picker).get(0).endsWith("/Movies/clip.mp4"));
	}
}
