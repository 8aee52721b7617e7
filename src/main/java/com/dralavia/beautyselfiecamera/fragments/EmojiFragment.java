/*
 * Builds the emoji panel: for each name in the emoji_names string array it loads the matching PNG
 * from assets into a square ImageView and adds it to the grid. A tap passes that emoji's name to
 * the hosting activity. The activity must implement EmojiSelectListener.
 */
package com.dralavia.beautyselfiecamera.fragments;

import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.dralavia.beautyselfiecamera.R;

import java.io.IOException;
import java.io.InputStream;

/**
 * The emoji panel: a grid of the emoji in R.array.emoji_names; a tap puts one on the photo.
 */
public class EmojiFragment extends ConfirmBarFragment {

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_emoji;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The cast fails with a ClassCastException if the activity does not implement
        // EmojiSelectListener.
        final EmojiSelectListener listener = (EmojiSelectListener) getActivity();
        ViewGroup grid = (ViewGroup) view.findViewById(R.id.emoji_grid);
        int size = getResources().getDimensionPixelSize(R.dimen.emoji_size);
        for (final String name : getResources().getStringArray(R.array.emoji_names)) {
            ImageView emoji = new ImageView(getActivity());
            // Each image is read from assets at emoji/<name>.png, and try-with-resources closes
            // the stream.
            try (InputStream in = getActivity().getAssets().open("emoji/" + name + ".png")) {
                emoji.setImageBitmap(BitmapFactory.decodeStream(in));
            } catch (IOException e) {
                // A name whose asset cannot be opened gets no tile, so the grid can hold fewer
                // tiles than there are names.
                continue;
            }
            // The name also serves as the accessibility label.
            emoji.setContentDescription(name);
            emoji.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onEmojiSelected(name);
                }
            });
            // Every tile is emoji_size pixels wide and high.
            grid.addView(emoji, new ViewGroup.LayoutParams(size, size));
        }
    }

    public interface EmojiSelectListener {
        void onEmojiSelected(String name);
    }
}
