/*
 * Supplies a ViewPager2 with one DigitalDocumentContainerFragment per entry of the given list,
 * handing each fragment the container view at its position. The list is kept by reference, so the
 * page count follows its current size.
 */
package raldavik.de.cotrislauncher.digitaldocument.utils;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager2.adapter.FragmentStateAdapter;

import java.util.List;

public class DigitalDocumentContainerAdapter extends FragmentStateAdapter {

    private List<DigitalDocumentFragmentContainer> containerViews;

    public DigitalDocumentContainerAdapter(FragmentActivity fragmentActivity, List<DigitalDocumentFragmentContainer> containerViews) {
        super(fragmentActivity);
        this.containerViews = containerViews;
    }

    @Override
    public Fragment createFragment(int position) {
        // Each call creates a new fragment. The layout is set before the fragment creates its
        // view, so onCreateView can attach it.
        DigitalDocumentContainerFragment fragment = new DigitalDocumentContainerFragment();
        fragment.setFragmentLayout(containerViews.get(position));

        return fragment;
    }

    @Override
    public int getItemCount() {
        return containerViews.size();
    }
}
