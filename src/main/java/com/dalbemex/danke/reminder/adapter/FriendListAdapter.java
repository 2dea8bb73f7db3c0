/*
 * Shows the stored friends, optionally filtered by a search key, as a list split into alphabetic
 * sections. One row at a time can be expanded to reveal a delete button. initList loads and sorts
 * friends on an AsyncTask, then swaps the list and both section maps in on the main thread. It
 * runs from the constructor, from setSearchKey, and whenever the content observer reports a change
 * under FriendDBProvider.CONTENT_URI. getView binds each row, shows the section letter on the
 * first row of each section, and hands avatars to photoLoader. destroy cancels loading,
 * unregisters the observer and stops the loader; after it the lists are null, so the adapter must
 * not be bound or queried again.
 */
package com.dalbemex.danke.reminder.adapter;

import android.content.Context;
import android.database.ContentObserver;
import android.os.AsyncTask;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.AnimationSet;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LayoutAnimationController;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dalbemex.danke.reminder.R;
import com.dalbemex.danke.reminder.activity.MoreFriendsFragment;
import com.dalbemex.danke.reminder.common.db.AttendeeService;
import com.dalbemex.danke.reminder.common.db.FriendDBProvider;
import com.dalbemex.danke.reminder.common.db.FriendDBService;
import com.dalbemex.danke.reminder.common.db.IFriendDBService;
import com.dalbemex.danke.reminder.common.db.TaskService;
import com.dalbemex.danke.reminder.model.Friend;
import com.dalbemex.danke.reminder.ui.FriendAnimation;
import com.dalbemex.danke.reminder.util.FriendUtil;
import com.dalbemex.danke.reminder.util.StringUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class FriendListAdapter extends BaseAdapter {
    private List<Friend> friendList;

    private IFriendDBService friendService;
    private AttendeeService attendeeService;

    private LayoutInflater inflater;

    // section index by first letter 'A'-'Z', '#' for the rest
    private HashMap<String, Integer> alphaIndexer;
    /**
     * Inverse of alphaIndexer, mapping the first row position of a section to its letter; getView
     * uses it to decide which rows draw a header.
     */
    private HashMap<Integer, String> indexAlpha;
    private String[] allCharacters = null;

    private String searchKey;

    /**
     * Holds the expanded friend; it is cleared before each add, so it never has more than one
     * entry.
     */
    private Set<Friend> set = new HashSet<Friend>();

    /**
     * Pixel height of the button strip; a row is expanded by setting it as a negative bottom
     * margin.
     */
    private int height = 0;
    /**
     * Info layout of the row currently expanded, kept so it can be hidden when another row opens.
     */
    private RelativeLayout preRelayout = null;
    private Context mContext;
    private FriendChangeObServer observer;
    private MoreFriendsFragment fragment;
    private boolean isDestory;

    /**
     * Shared by all getView calls; it only ever refers to the holder of the row being bound.
     */
    private ViewHolder holder = null;
    private PhotoLoaderForHttp photoLoader;

    private final class ViewHolder {
        public ImageView cl_thumnail;
        public TextView account;
        public TextView displayName;
        public TextView text_phone;
        public TextView text_sms;
        public TextView alpha;
        public View deleteButton;
    }

    /**
     * Inflater, services, observer and loader all use fragment.getActivity(), so the fragment must
     * be attached when the adapter is built.
     */
    public FriendListAdapter(final MoreFriendsFragment fragment, final Context mContext) {
        this.fragment = fragment;
        this.mContext = mContext;
        this.height = mContext.getResources().getDimensionPixelSize(R.dimen.friend_button_height);
        this.inflater = LayoutInflater.from(fragment.getActivity());
        this.alphaIndexer = new HashMap<String, Integer>();
        this.indexAlpha = new HashMap<Integer, String>();
        friendList = new ArrayList<Friend>();
        friendService = new FriendDBService(fragment.getActivity());
        attendeeService = new AttendeeService(fragment.getActivity());
        allCharacters = new String[26]; // A-Z
        char ch = 'A';
        for (int i = 0; i < 26; i++) {
            allCharacters[i] = String.valueOf(ch);
            ch++;
        }

        initList();

        // Add Listener to get notification for Friends Updates.
        observer = new FriendChangeObServer(null);
        fragment.getActivity().getContentResolver()
                .registerContentObserver(FriendDBProvider.CONTENT_URI, true, observer);

        photoLoader = new PhotoLoaderForHttp(fragment.getActivity(), R.drawable.download_avatar_default_bg);
    }

    public void pauseLoader() {
        photoLoader.pause();
    }

    public void resumeLoader() {
        photoLoader.resume();
    }

    /**
     * A new key, or null or "" to clear it, starts a fresh load; the old rows stay visible until
     * it finishes.
     */
    public void setSearchKey(String searchKey) {
        this.searchKey = searchKey;
        initList();
    }

    /**
     * Only the latest task is kept, so destroy can cancel only that one; earlier tasks still
     * running are stopped by the isDestory checks.
     */
    private AsyncTask<Void, Void, Void> initTask;

    /**
     * Results go into task-local fields and are copied into the shared list and maps only in
     * onPostExecute. That way getView on the main thread never sees a half-built index.
     */
    private void initList() {
        initTask = new AsyncTask<Void, Void, Void>() {

            private List<Friend> loaded;
            private HashMap<String, Integer> loadedAlpha;
            private HashMap<Integer, String> loadedIndex;

            @Override
            protected Void doInBackground(Void... params) {
                // Skips the query when destroy ran before the task started.
                if (isDestory) {
                    return null;
                }
                List<Friend> data;
                // Get Friends list according search key.
                if (searchKey != null && searchKey.length() > 0) {
                    data = friendService.getFriendsByName(searchKey);
                } else {
                    data = friendService.getAllFriends();
                }

                if (data != null) {
                    Collections.sort(data, new Comparator<Friend>() {
                        @Override
                        public int compare(Friend lhs, Friend rhs) {
                            return lhs.getSortkey().compareTo(rhs.getSortkey());
                        }
                    });
                    // build AlphaIndexer
                    String key = null;
                    int index = 0;
                    loadedAlpha = new HashMap<String, Integer>();
                    loadedIndex = new HashMap<Integer, String>();
                    // Example: sort keys "amy", "ann", "bob" give A→0, B→2 and the inverse 0→A,
                    // 2→B. A key that is empty or starts with a digit or other non-letter falls
                    // under "#".
                    for (Friend f : data) {
                        String sortkey = f.getSortkey();
                        if (sortkey == null || sortkey.equals("")) {
                            key = "#";
                        } else if (sortkey.toUpperCase().charAt(0) >= 'A'
                                && sortkey.toUpperCase().charAt(0) <= 'Z') {
                            char c = sortkey.toUpperCase().charAt(0);
                            key = String.valueOf(c);
                        } else {
                            key = "#";
                        }
                        if (!loadedAlpha.containsKey(key)) {
                            loadedAlpha.put(key, index);
                            loadedIndex.put(index, key);
                        }
                        // Counts every friend, not just section starts, so the stored values are
                        // row positions in the sorted list.
                        index++;
                    }
                    loaded = data;
                    return null;
                }
                return null;
            }

            protected void onPostExecute(Void result) {
                // After destroy, friendList and both maps are null, so a result that arrives late
                // must be dropped here.
                if (isDestory) {
                    return;
                }
                // A null result from the service leaves the current rows in place, but the view is
                // still notified.
                if (loaded != null) {
                    alphaIndexer.clear();
                    alphaIndexer.putAll(loadedAlpha);
                    indexAlpha.clear();
                    indexAlpha.putAll(loadedIndex);
                    friendList.clear();
                    friendList.addAll(loaded);
                }
                notifyDataSetChanged();
            }
        };

        initTask.execute();
    }

    public void destroy() {
        // The flag is set before anything is nulled, so a task already past doInBackground ignores
        // its result.
        isDestory = true;
        if (initTask != null) {
            initTask.cancel(true);
        }
        friendList.clear();
        friendList = null;

        indexAlpha.clear();
        alphaIndexer.clear();
        indexAlpha = null;
        alphaIndexer = null;
        allCharacters = null;

        fragment.getActivity().getContentResolver()
                .unregisterContentObserver(observer);
        observer = null;
        fragment = null;
        photoLoader.stop();
    }

    @Override
    public int getCount() {
        return friendList.size();
    }

    @Override
    public Object getItem(int position) {
        return friendList.get(position);
    }

    /**
     * Walks forward from position to the first row that starts a section and returns that letter,
     * or null if no section starts at or after it. With headers 0→A and 3→B, position 1 gives "B".
     */
    public String getSortKey(int position) {
        String key = null;
        for (int index = position; index < friendList.size(); index++) {
            key = indexAlpha.get(index);
            if (key != null)
                return key;
        }
        return key;
    }

    /**
     * Returns the row for an exact key, otherwise the first row of the nearest letter before it,
     * otherwise 0. It returns -1 for a null key or after destroy. With A→0 and C→5, "D" gives 5
     * and "B" gives 0.
     */
    public Integer getSortKeyIndex(String sortKey) {
        Integer index = -1;
        if (alphaIndexer != null && sortKey != null) {
            if (!alphaIndexer.containsKey(sortKey)) {
                char alii = sortKey.charAt(0);
                while (alii >= 'A' && alii <= 'Z') {
                    if (alphaIndexer.containsKey(String.valueOf(alii))) {
                        index = alphaIndexer.get(String.valueOf(alii));
                        break;
                    }
                    alii--;
                }
                if (alii < 'A' || alii > 'Z') {
                    // No letter at or before the key was found, return 0.
                    index = 0;
                }
            } else {
                index = alphaIndexer.get(sortKey);
            }
        }
        return index;
    }

    @Override
    public long getItemId(int position) {
        // Uses the friend's database id narrowed to int; positions past the end return 0 rather
        // than throwing.
        return position < getCount() ? friendList.get(position).getId().intValue() : 0L;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = inflater.inflate(R.layout.friend_item, null);
            holder.account = (TextView) convertView.findViewById(R.id.text_account);
            holder.cl_thumnail = (ImageView) convertView.findViewById(R.id.friends_thumnail);
            holder.displayName = (TextView) convertView.findViewById(R.id.display_name);
            holder.text_phone = (TextView) convertView.findViewById(R.id.friends_phone);
            holder.text_sms = (TextView) convertView.findViewById(R.id.friends_sms);
            holder.alpha = (TextView) convertView.findViewById(R.id.catalog);
            holder.deleteButton = convertView.findViewById(R.id.delete_layout);
            holder.deleteButton.setOnClickListener(fragment);
            convertView.setTag(holder);

        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        final View view = convertView;
        final Friend friend = friendList.get(position);
        if (StringUtil.isNullOrEmpty(friend.getPhoneNumber())) {
            holder.text_phone.setVisibility(View.GONE);
        } else {
            holder.text_phone.setText(friend.getPhoneNumber());
            holder.text_phone.setVisibility(View.VISIBLE);
        }
        if (StringUtil.isNullOrEmpty(friend.getGmailAccount())) {
            holder.text_sms.setVisibility(View.GONE);
        } else {
            holder.text_sms.setText(friend.getGmailAccount());
            holder.text_sms.setVisibility(View.VISIBLE);
        }

        // Every bind starts collapsed and drops the friend from set, because a recycled view may
        // still show another friend's expanded state.
        convertView.findViewById(R.id.relative_info).setVisibility(View.GONE);
        holder.deleteButton.setVisibility(View.GONE);
        set.remove(friend);
        // When the recycled view held the expanded layout, preRelayout is cleared so a later click
        // does not hide a row that now shows someone else.
        if (preRelayout == convertView.findViewById(R.id.relative_info)) {
            preRelayout = null;
        }

        // The default image is set first, so a recycled row does not show the previous friend's
        // avatar while the new one loads.
        holder.cl_thumnail.setImageResource(R.drawable.download_avatar_default_bg);
        holder.account.setText(friend.getServerId());
        holder.displayName.setText(friend.getName());

        FriendDBService.Gender.Male.name().equals(friend.getGender());
        photoLoader.loadPhoto(holder.cl_thumnail,friend);

        // Only the first row of each section has an entry here, so each section shows its letter
        // header once.
        String key = indexAlpha.get(position);
        if (key != null) {
            holder.alpha.setVisibility(View.VISIBLE);
            holder.alpha.setText(key);
        } else {
            holder.alpha.setVisibility(View.GONE);
        }
        holder.deleteButton.setTag(friend.getId());
        // Replaces the fragment listener set at inflation, so delete clicks are handled by this
        // listener on every bound row.
        holder.deleteButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The row is removed and redrawn before the database delete so it disappears at
                // once. The section maps are not changed here, only on the next initList.
                friendList.remove(friend);
                notifyDataSetChanged();
                friendService.deleteFriend(friend, attendeeService);
                // Long.valueOf throws NumberFormatException when the server id is not a decimal
                // number.
                Long serverId = Long.valueOf(friend.getServerId());
                FriendUtil.deleteFriend(mContext, serverId);
                TaskService.refreshTasks(mContext);
            }
        });

        convertView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                RelativeLayout child = (RelativeLayout) view.findViewById(R.id.relative_info);
                View parent = (View) child.getParent();
                View deleteButton = parent.findViewById(R.id.delete_layout);

                if (set.contains(friend)) { // 点击已扩大视图的联系人，缩小
                    set.remove(friend);
                    ((LinearLayout.LayoutParams) child.getLayoutParams()).bottomMargin = 0;
                    if (StringUtil.isNotNullOrEmpty(friend.getGmailAccount())
                            || StringUtil.isNotNullOrEmpty(friend.getPhoneNumber())) {
                        animateQuickedit(deleteButton, child, height);
                    }
                    preRelayout = null;
                    deleteButton.setVisibility(View.GONE);

                } else {
                    // Keeps a single expanded friend. The previous row's info layout and delete
                    // button are hidden directly, without animation.
                    set.clear();
                    set.add(friend);
                    if (preRelayout != null) {
                        preRelayout.setVisibility(View.GONE);
                        ((View) preRelayout.getParent()).findViewById(R.id.delete_layout).setVisibility(
                                View.GONE);
                    }
                    ((LinearLayout.LayoutParams) child.getLayoutParams()).bottomMargin = -height;
                    // Only friends with a phone number or Gmail account are animated; for the
                    // others the margin change applies without one.
                    if (StringUtil.isNotNullOrEmpty(friend.getGmailAccount())
                            || StringUtil.isNotNullOrEmpty(friend.getPhoneNumber())) {
                        animateQuickedit(deleteButton, child, height);
                    }
                    preRelayout = child;
                    deleteButton.setVisibility(View.VISIBLE);
                }
            }
        });

        return convertView;
    }

    private class FriendChangeObServer extends ContentObserver {

        public FriendChangeObServer(Handler handler) {
            super(handler);
        }

        @Override
        public void onChange(boolean selfChange) {
            // Each notification starts a new load; loads may overlap, and the last onPostExecute
            // to run decides the shown rows.
            initList();
        }
    }

    /**
     * 点击某个联系人，扩大/缩小视图，带动画效果
     * 
     * @param relayout 编辑、删除按钮的父布局
     */
    private void animateQuickedit(View deleteView, RelativeLayout relayout, int height) {
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) relayout
                .getLayoutParams();
        AnimationSet aset = new AnimationSet(true);
        aset.setInterpolator(new DecelerateInterpolator()); // 设置变化速率

        // The direction comes from the margin the caller just set. -height (expanding) fades in
        // from 0 to 1, and 0 (collapsing) fades out. Both branches run for 500 ms alongside a
        // FriendAnimation whose boolean differs between them.
        if (layoutParams.bottomMargin != 0) {
            AlphaAnimation alphaAnimation = new AlphaAnimation(0.0f, 1.0f);
            alphaAnimation.setStartOffset(0);
            alphaAnimation.setDuration(500l);
            aset.addAnimation(new FriendAnimation(deleteView, 500, relayout, false, height,
                    mContext));
            aset.addAnimation(alphaAnimation);
        } else { // 缩小
            AlphaAnimation alphaAnimation = new AlphaAnimation(1.0f, 0.0f);
            alphaAnimation.setStartOffset(0);
            alphaAnimation.setDuration(500l);
            aset.addAnimation(new FriendAnimation(deleteView, 500, relayout, true, height,
                    mContext));
            aset.addAnimation(alphaAnimation);
        }
        // The set is wrapped in a LayoutAnimationController, and only its animation is started on
        // relayout, so it runs on that one view.
        LayoutAnimationController lac = new LayoutAnimationController(aset);
        relayout.startAnimation(lac.getAnimation());
    }
}
