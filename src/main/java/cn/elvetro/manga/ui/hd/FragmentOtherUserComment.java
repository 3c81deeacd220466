/*
 * Lists the comments written by the user given in the "uid" argument, with the back button
 * labelled by the "username" argument. onCreateView sets up HDViewUserCommentList with the id and
 * two inner listeners, then refreshes it. CommentClickListener turns taps on a message into
 * CommentCallback calls, and EmptyTipsListener shows or hides the empty-list tip. No view is built
 * for an id of zero or below, and the list is released in onDestroyView.
 */
package cn.elvetro.manga.ui.hd;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import cn.elvetro.manga.logic.ChatMessage;
import cn.elvetro.manga.ui.R;

public class FragmentOtherUserComment extends BukaHDBaseFragment
    implements View.OnClickListener
{
    public interface CommentCallback
    {
        public void onCommentChanged(int discussId, int objectId);
        public void onCommentCountChanged(int mangaId);
    }
    
    class CommentClickListener implements HDViewUserCommentList.CommentActionListener
    {
        @Override
        public void onContentOpen(ChatMessage message)
        {
            // Opening a message reports its discussion id and its author id; nothing is reported
            // when there is no message or no callback.
            if (message != null && callback != null)
                callback.onCommentChanged(message.disId, message.userId);
        }

        @Override
        public void onCommentsOpen(ChatMessage message)
        {
            // Opening a message's comments reports only its manga id.
            if (message != null && callback != null)
                callback.onCommentCountChanged(message.mangaId);
        }
    }
    
    class EmptyTipsListener implements HDViewNetListBase.ListStateListener 
    {
        @Override
        public void onListStart()
        {
            // Hidden at each list start so an old empty tip never covers a reload that does return
            // items.
            emptyTips.setVisibility(View.GONE);
        }

        @Override
        public void onListLoaded()
        {
        }

        @Override
        public void onListEmpty()
        {
            emptyTips.setVisibility(View.VISIBLE);
        }
    }
    
    private int userId;
    private String userName = "";
    private TextView emptyTips;
    
    private HDViewUserCommentList commentList;
    
    /**
     * Created with the fragment and reused by every view created for it.
     */
    private CommentClickListener clickListener = new CommentClickListener();
    private EmptyTipsListener listListener = new EmptyTipsListener();
    private CommentCallback callback;
    
    private void closeSelf()
    {
        // Pops the back stack when possible, otherwise removes this fragment directly.
        if (!getActivity().getSupportFragmentManager().popBackStackImmediate())
        {
            getActivity().getSupportFragmentManager().beginTransaction().remove(this).commit();
        }
    }
    
    public void setCallback(CommentCallback callback)
    {
        this.callback = callback;
    }
    
    @Override
    public void onClick(View v)
    {
        switch (v.getId())
        {
        case R.id.back_btn:
            closeSelf();
            break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();

        if (args != null)
        {
            userId = args.getInt("uid");
            if (args.containsKey("username"))
                userName = args.getString("username");
        }
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = null;
        // userId comes from onCreate; without a valid id the fragment shows nothing.
        if (userId <= 0)
            return view;
        
        view = inflater.inflate(R.layout.hd_fragment_other_user_comment, container, false);

        Button btn = (Button) view.findViewById(R.id.back_btn);
        btn.setOnClickListener(this);
        btn.setText(userName);
        
        emptyTips = (TextView) view.findViewById(R.id.empty_tips);
        
        commentList = (HDViewUserCommentList) view.findViewById(R.id.user_comment_list);
        commentList.setUid(userId);
        commentList.setCallback(clickListener);
        commentList.setIViewNetListItemListener(listListener);
        // The list is given no adapter here and then asked to load its first page for the user set
        // above.
        commentList.setAdapter(null);
        commentList.refresh();
        
        return view;
    }
    
    @Override
    public void onDestroyView()
    {
        super.onDestroyView();
        
        if (commentList != null)
        {
            commentList.release();
            commentList = null;
        }
    }
}
