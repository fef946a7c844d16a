/*
 * Shows the photo paths passed in the launching intent as full-screen pages in a PhotoViewPager,
 * with a circle page indicator and a close button that finishes the activity. onCreate picks the
 * starting page and then calls setupViewPager, which turns each path into a Photo and hands the
 * list to a new PhotoSliderAdapter. onPause records the pager's current page in currentPhoto.
 * Views are looked up through findCachedView, which keeps them in viewCache by id.
 */
package nl.obdebex.android.ui.shared.photofullscreenslider;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import androidx.fragment.app.FragmentManager;

import com.viewpagerindicator.CirclePageIndicator;

import java.util.ArrayList;
import java.util.HashMap;

import nl.obdebex.android.ViewIds;
import nl.obdebex.android.base.AuthenticatedActivity;
import nl.obdebex.android.model.objects.Photo;
import nl.obdebex.android.wl.enterprise.R;

@SuppressLint("Registered")
public final class FullScreenPhotoSliderActivity extends AuthenticatedActivity {

    private PhotoSliderAdapter adapter = null;
    /**
     * Index of the page to show, set in onCreate and updated from the pager in onPause.
     */
    private int currentPhoto;
    private HashMap viewCache;

    public final void setupViewPager() {
        // Detaches any earlier adapter from the pager before the new one is built.
        adapter = null;
        PhotoViewPager viewPager = (PhotoViewPager) findCachedView(ViewIds.viewPager);
        viewPager.setAdapter(adapter);
        final ArrayList<Photo> photos = new ArrayList<>();

        Intent intent = getIntent();
        Bundle bundle = intent.getExtras();
        if (bundle != null) {
            // Each path becomes both the photo and the file value of a new Photo. A missing bundle
            // or list leaves photos empty, so the adapter has no pages.
            ArrayList<String> pathList = bundle.getStringArrayList("intent_photos");
            if (pathList != null) {
                for (String path : pathList) {
                    Photo photo = new Photo();
                    photo.setPhoto(path);
                    photo.setFile(path);
                    photos.add(photo);
                }
            }
        }

        FragmentManager fragmentManager = getSupportFragmentManager();
        this.adapter = new PhotoSliderAdapter(this, fragmentManager, photos);
        viewPager.setAdapter(this.adapter);
        // Called after setAdapter so the pager already has pages to move to.
        viewPager.setCurrentItem(this.currentPhoto);
        CirclePageIndicator circlePageIndicator = (CirclePageIndicator) findCachedView(ViewIds.pageIndicator);
        // The indicator is bound after the adapter is set, so it reads the page count of the new
        // adapter.
        circlePageIndicator.setViewPager(viewPager);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_full_screen_photo_slider);
        ((ImageView) findCachedView(ViewIds.closeButton)).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                FullScreenPhotoSliderActivity.this.finish();
            }
        });
        // The intent extra wins when present. The saved "currentItem", or 0 without saved state,
        // is only the default. For example, an extra of 2 opens page 2 even if saved state holds
        // 4.
        currentPhoto = getIntent().getIntExtra("intent_current_photo", savedInstanceState != null ? savedInstanceState.getInt("currentItem") : 0);
        setupViewPager();
    }

    @Override
    protected void onPause() {
        super.onPause();
        PhotoViewPager viewPager = (PhotoViewPager) findCachedView(ViewIds.viewPager);
        currentPhoto = viewPager.getCurrentItem();
    }

    /**
     * Creates the cache lazily. A null result from findViewById is stored too, and because get
     * then returns null, the next call looks the view up again.
     */
    public View findCachedView(int id) {
        if (this.viewCache == null) {
            this.viewCache = new HashMap();
        }
        View view = (View) this.viewCache.get(Integer.valueOf(id));
        if (view == null) {
            view = findViewById(id);
            this.viewCache.put(Integer.valueOf(id), view);
        }
        return view;
    }
}
