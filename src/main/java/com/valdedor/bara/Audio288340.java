package com.valdedor.bara;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

/**
 * Audio screen whose track details arrive through Audio288340$16 to $19: dialog 2 shows a track's
 * info (audio_track_info), dialog 3 the progress while it is fetched.
 */
public class Audio288340 extends AndromoActivity {
    volatile String lastBadHtml;
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    boolean showingTrackInfo;
    private int trackInfoScrollY;
    private View trackInfoView;
    private final Handler handler = new Handler();

    /** Shows dialog 2 for a live stream item with its server status (or none for empty()). */
    void showTrackInfo(final AudioItem item, final StreamMetadata metadata) {
        this.handler.post(new Runnable() {
            @Override
            public final void run() {
                String eol = System.getProperty("line.separator");
                removeDialog(3);
                resetTrackInfo();
                trackInfoTitle = item.title;
                trackInfoShoutcast = "";
                if (metadata != null && metadata != StreamMetadata.empty()) {
                    if (metadata.getSongTitle().length() > 0) {
                        trackInfoTitle = item.title + eol + eol + metadata.getSongTitle();
                    }
                    trackInfoShoutcast = getString(metadata.status != 0
                        ? R.string.metadata_status_online : R.string.metadata_status_offline)
                        + eol + getString(R.string.metadata_current_listeners,
                            metadata.currentListeners, metadata.uniqueListeners)
                        + eol + getString(R.string.metadata_peak_listeners, metadata.peakListeners)
                        + eol + getString(R.string.metadata_max_listeners, metadata.maxListeners)
                        + eol + getString(R.string.metadata_bitrate, metadata.bitrate);
                }
                trackInfoArtist = "";
                trackInfoAlbum = "";
                trackInfoYear = "";
                trackInfoDescription = item.description;
                updateTrackViews();
                showingTrackInfo = true;
                hideRefreshAction();
                showDialog(2);
            }
        });
    }

    /** Starts the info dialog at its top for the next item. */
    void resetTrackInfo() {
        this.trackInfoScrollY = 0;
    }

    /** Fills dialog 2's views from the trackInfo fields; a section with no text is hidden. */
    void updateTrackViews() {
        if (this.trackInfoView == null) return;
        TextView title = (TextView) this.trackInfoView.findViewById(R.id.title_text);
        title.setText(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0
            ? this.trackInfoTitle : getString(R.string.track_has_no_title));
        showSection(R.id.artist_heading, R.id.artist_line, R.id.artist_text, this.trackInfoArtist);
        showSection(R.id.album_heading, R.id.album_line, R.id.album_text, this.trackInfoAlbum);
        showSection(R.id.year_heading, R.id.year_line, R.id.year_text, this.trackInfoYear);
        showSection(R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text,
            this.trackInfoShoutcast);
        showSection(R.id.description_heading, R.id.description_line, R.id.description_text,
            this.trackInfoDescription);
        this.trackInfoView.findViewById(R.id.scrollview).scrollTo(0, this.trackInfoScrollY);
    }

    private void showSection(int headingId, int lineId, int textId, String text) {
        int visibility = (text != null && text.length() > 0 ? View.VISIBLE : View.GONE);
        this.trackInfoView.findViewById(headingId).setVisibility(visibility);
        this.trackInfoView.findViewById(lineId).setVisibility(visibility);
        TextView textView = (TextView) this.trackInfoView.findViewById(textId);
        textView.setText(text);
        textView.setVisibility(visibility);
    }

    /** Ends the toolbar's busy indicator once the track info is in. */
    void hideRefreshAction() {
        setSupportProgressBarIndeterminateVisibility(false);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        if (id == 2) {
            this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            return new android.support.v7.app.AlertDialog.Builder(this)
                .setView(this.trackInfoView)
                .setPositiveButton(android.R.string.ok, null)
                .create();
        } else if (id == 3) {
            ProgressDialog progress = new ProgressDialog(this);
            progress.setMessage(getString(R.string.getting_track_info));
            progress.setIndeterminate(true);
            return progress;
        }
        return super.onCreateDialog(id);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) updateTrackViews();
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getClass().getSimpleName();
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return AndromoActivity.ParentChecker.findParent(this) != null;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
        // No view of this screen takes the toolbar colours; the base paints the toolbar itself.
    }
}
