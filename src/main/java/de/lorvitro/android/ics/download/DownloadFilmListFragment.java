/*
 * Fragment that lists the downloaded films and provides a header with a sidebar toggle and a share
 * button. The view is inflated once in onCreateView. The adapter is rebuilt on every resume from
 * the hosting MainActivity's DownloadList, so files that were removed or expired while the
 * fragment was paused drop out of the list. The host must be a MainActivity, and the layout must
 * contain film_list and share_image.
 */
package de.lorvitro.android.ics.download;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.jeremyfeinstein.slidingmenu.lib.app.SlidingFragmentActivity;

import de.lorvitro.android.ics.R;
import de.lorvitro.android.ics.activities.categories.MainActivity;
import de.lorvitro.android.ics.app.ApplicationContextProvider;
import de.lorvitro.android.ics.commons.activites.BaseFragment;

public class DownloadFilmListFragment extends BaseFragment {

    private ListView list;
    private OfflineFilmListAdapter adapter;
    private View mView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        mView = inflater.inflate(R.layout.download_film_list_content,
            container, false);

        list = (ListView) mView.findViewById(R.id.film_list);

        setupMenu(mView);
        return mView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // getMap reads the preferences again and prunes entries whose files are missing or have no
        // date, so each resume reflects current storage.
        adapter = new OfflineFilmListAdapter(this.getActivity(),
            ((MainActivity) getActivity()).getDownloadList().getMap());
        list.setAdapter(adapter);
    }

    private void setupMenu(View root) {
        // Looks the view up in mView rather than root; the two are the same view when this is
        // called from onCreateView.
        View toggleSidebarImageView = mView.findViewById(R.id.toggle_image);
        if (toggleSidebarImageView != null) {
            toggleSidebarImageView
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The listener can fire after the fragment has detached, when getActivity
                        // returns null; the cast requires a SlidingFragmentActivity host.
                        if (DownloadFilmListFragment.this.getActivity() != null) {
                            ((SlidingFragmentActivity) DownloadFilmListFragment.this
                                .getActivity()).toggle();
                        }
                    }
                });
        }

        // Unlike the toggle, share_image is used without a null check, so the layout must contain
        // it.
        View shareSidebarImageView = mView.findViewById(R.id.share_image);
        shareSidebarImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Builds a plain-text send intent with the share link and lets the user choose the
                // target app from a chooser titled with share_text.
                Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(android.content.Intent.EXTRA_SUBJECT,
                    "Lorvitro");
                intent.putExtra(android.content.Intent.EXTRA_TEXT,
                    getString(R.string.share_link));
                getActivity()
                    .startActivity(
                        Intent.createChooser(intent, ApplicationContextProvider
                            .getContext().getString(R.string.share_text)));
            }
        });
    }
}
