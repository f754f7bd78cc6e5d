/*
 * Shows one prebuilt container layout as a swipe page. setFragmentLayout stores the container name
 * and layout, and onCreateView inflates the page and places them into it. setFragmentLayout must
 * run before the view is created; otherwise fragmentLayout is null and the page stays empty.
 */
package raldavik.de.cotrislauncher.digitaldocument.utils;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import raldavik.de.cotrislauncher.R;

public class DigitalDocumentContainerFragment extends Fragment {
    private String containerName;
    private LinearLayout fragmentLayout;
    private View fragmentView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        fragmentView = (ViewGroup) inflater.inflate(R.layout.digital_document_container_swipe, container, false);
        // Runs after inflation, so findViewById can find the name TextView and the data layout.
        showFragmentLayout();
        return fragmentView;
    }

    public void setFragmentLayout(DigitalDocumentFragmentContainer containerView) {
        containerName = containerView.containerName;
        fragmentLayout = containerView.containerLayout;
    }

    private void showFragmentLayout() {
        if(fragmentView != null && fragmentLayout != null) {
            // An Android View can have only one parent, and addView throws IllegalStateException
            // for a child that already has one. Detaching the layout first lets the same layout be
            // shown again on a new page view.
            if(fragmentLayout.getParent() != null)
                ((ViewGroup)fragmentLayout.getParent()).removeView(fragmentLayout);

            TextView textViewContainerName = (TextView) fragmentView.findViewById(R.id.ddcsTextViewContainerName);
            textViewContainerName.setText(containerName);

            LinearLayout layoutData = (LinearLayout) fragmentView.findViewById(R.id.ddcsLayoutData);
            layoutData.addView(fragmentLayout);
        }
    }
}
