/*
 * Shows a form's video element as a VideoView, and a tap on the element either takes a recorded
 * video or starts recording one. A tap with no pending video launches the system video capture
 * activity; once parent.sconfig.videoUri holds a result, the next tap moves it into video, clears
 * it from the config and lets a tap on the preview play it. fromJson and toJson carry the video
 * URI as a string under value, with an empty string meaning no video.
 */
package raldavik.de.cotrislauncher.multibox.forms.elements;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.VideoView;

import raldavik.de.cotrislauncher.util.StandardActivity;

import org.json.JSONException;
import org.json.JSONObject;

public class FormElementVideoViewer extends FormElement
{
    public Uri video;
    private VideoView videoView;
    private LinearLayout layout;
    /**
     * Kept from generateVisual so onClick can reach the activity; onClick does nothing until it is
     * set.
     */
    private StandardActivity parent;

    @Override
    public FormElementTypes getType()
    {
        return FormElementTypes.VIDEOVIEWER;
    }

    @Override
    public LinearLayout generateVisual(StandardActivity parent, boolean hidden, boolean imageOnly)
    {
        this.parent = parent;
        LinearLayout linearLayout = createBaseLayout(parent, hidden, imageOnly);
        // Capture the click
        linearLayout.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                FormElementVideoViewer.this.onClick();
            }
        });

        if (!hidden)
        {
            videoView = new VideoView(parent.getBaseContext());
            // Add video view to view
            contentLinearLayout.addView(videoView);
            // Match parent
            videoView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
            // Insert video from file
            if (video != null)
            {
                videoView.setVideoURI(video);
            }
            // A [VIDEO] marker in the heading is removed from the displayed title.
            if (heading.contains("[VIDEO]"))
            {
                titleView.setText(heading.replace("[VIDEO]", ""));
            }
        }

        return linearLayout;
    }

    @Override
    public void setParams(ParamObject paramObject)
    {
        // Ignore
    }

    @Override
    public boolean fromJson(JSONObject jsonElem)
    {
        // super call
        boolean result = super.fromJson(jsonElem);
        if (!result)
            return false;

        try
        {
            String uriString = jsonElem.getString("value");
            // An empty string means no video, while a missing key fails the parse.
            if (uriString.equals(""))
                return true;
            video = Uri.parse(uriString);
            return true;
        } catch (JSONException ex)
        {
            return false;
        }
    }

    @Override
    public JSONObject toJson() throws JSONException
    {
        // Call super
        JSONObject jsonElem = super.toJson();
        // A null video is written as an empty string.
        jsonElem.put("value", video != null ? video.toString() : "");
        return jsonElem;
    }

    @Override
    public void reset()
    {
        // Cannot reset
    }

    @Override
    public void hardReset()
    {

    }

    @Override
    public void updateValue()
    {

    }

    @Override
    public void resetValue()
    {
        // Cannot reset
    }

    @Override
    public void clearViews()
    {
        super.clearViews();
    }

    @Override
    public boolean isFilled()
    {
        return false;
    }

    @Override
    public boolean wasModified()
    {
        return false;
    }

    /**
     * Claims a pending recorded video if there is one, otherwise starts a new recording.
     */
    public void onClick()
    {
        if (parent == null)
            return;

        // A pending capture result in the shared config is claimed by whichever video element is
        // tapped first.
        if (parent.sconfig.videoUri != null)
        {
            video = parent.sconfig.videoUri;
            // Taken by this element: the next video element records its own video
            parent.sconfig.videoUri = null;
            // Check if null, if not update
            if (videoView != null)
            {
                videoView.setVideoURI(video);
                videoView.setOnClickListener(videoClick(videoView));
            }
        } else
        {
            // Create new preview box
            if (videoView == null)
            {
                videoView = new VideoView(parent.getBaseContext());
            }
            // Tapping the preview plays whatever URI it currently holds.
            videoView.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    videoView.start();
                }
            });

            // Create intent and send
            Intent captureIntent = new Intent(android.provider.MediaStore.ACTION_VIDEO_CAPTURE);
            // Recording starts only if some activity can handle the capture intent; otherwise the
            // tap does nothing further. 7441 is the request code the activity's result callback
            // receives.
            if (captureIntent.resolveActivity(parent.getPackageManager()) != null)
            {
                // Start the video capture intent to record a video
                parent.startActivityForResult(captureIntent, 7441);
            }
        }
    }

    /**
     * Builds a listener that starts playback of the given view.
     */
    private View.OnClickListener videoClick(final VideoView videoView)
    {
        return new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                videoView.start();
            }
        };
    }
}
