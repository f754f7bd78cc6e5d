package raldavik.de.cotrislauncher.deliverynotebasic.utils;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager2.adapter.FragmentStateAdapter;

import android.graphics.Bitmap;

import java.util.List;

/**
 * ViewPager2 pages of a basic delivery note, one PageFragment per page bitmap. The list is held by
 * reference, so its current size is read on each call.
 */
public class PageAdapter extends FragmentStateAdapter {

    private final FragmentActivity activity;
    private final List<Bitmap> pages;
    private final DeliveryNoteBasicConfiguration config;
    private final SignatureInterface signatureInterface;

    public PageAdapter(FragmentActivity fragmentActivity, List<Bitmap> pages, DeliveryNoteBasicConfiguration config, SignatureInterface signatureInterface) {
        super(fragmentActivity);
        this.activity = fragmentActivity;
        this.pages = pages;
        this.config = config;
        this.signatureInterface = signatureInterface;
    }

    @Override
    public Fragment createFragment(int position) {
        // The position must lie within pages, or get throws.
        PageFragment fragment = new PageFragment();
        fragment.setImage(pages.get(position), position);
        fragment.setConfig(config);
        fragment.setContext(activity);
        fragment.signatureInterface = signatureInterface;
        return fragment;
    }

    @Override
    public int getItemCount() {
        return pages.size();
    }
}
