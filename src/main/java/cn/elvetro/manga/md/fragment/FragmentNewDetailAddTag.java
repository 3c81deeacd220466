/*
 * Lets the user enter up to three custom tags for one manga and submit them from a full-screen
 * dialog. The text watcher swaps the add icon depending on whether the box holds non-blank text.
 * The add button trims the text, strips semicolons and skips duplicates before appending to the
 * shared tags list, which the flow-layout adapter shows as chips with delete icons. Each add or
 * delete recolors the complete button: grey when the list is empty, the accent color otherwise.
 * Submitting runs AddTagTask with the session token and disables the button until a failure
 * re-enables it; success dismisses the dialog.
 */
package cn.elvetro.manga.md.fragment;

import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import cn.elvetro.manga.logic.ApiClient;
import cn.elvetro.manga.logic.UserSession;
import cn.elvetro.manga.md.widget.FlowTagLayout;
import cn.elvetro.manga.util.BaseAsyncTask;
import cn.elvetro.manga.util.DisplayUtil;
import cn.elvetro.wbk.ui.R;

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

/**
 * 新详情页-添加标签
 */
public class FragmentNewDetailAddTag extends FullScreenDialogFragment implements View.OnClickListener {
	public static final String TAG = FragmentNewDetailAddTag.class.getSimpleName();
	private TextView completeTextView;//完成
	private FlowTagLayout selectedTagLayout;
	private EditText tagEditText;//编辑
	private ImageView addImageView;//添加
	private TagTextWatcher textWatcher = new TagTextWatcher();//标签编辑监听器

	/**
	 * Shared by the adapter, the click handlers and the submit task; its order is both the display
	 * order and the order of the submitted array.
	 */
	private ArrayList<String> tags = new ArrayList<String>();
	private TagAdapter adapter;
	/**
	 * Checked in onClick before a tag is added; deleting a chip frees a slot again.
	 */
	private final int maxTagCount = 3;
	/**
	 * Manga id read from the arguments; it stays 0 when no arguments were set.
	 */
	private int mid;
	/**
	 * Used for the enabled complete button, the chip outlines and the chip text.
	 */
	private int accentColor;

	/**
	 * The values travel in the arguments bundle, so onCreate can read them back when the framework
	 * re-creates the fragment.
	 */
	public static FragmentNewDetailAddTag newInstance(int mid, int accentColor) {
		Bundle args = new Bundle();
		args.putInt("tag_mid", mid);
		args.putInt("tag_accent_color", accentColor);
		FragmentNewDetailAddTag fragment = new FragmentNewDetailAddTag();
		fragment.setArguments(args);
		return fragment;
	}

	private void initAdapter() {
		adapter = new TagAdapter();
		selectedTagLayout.setAdapter(adapter);
	}

	private void initViews(View rootView) {
		completeTextView = (TextView) rootView.findViewById(R.id.new_detail_add_tag_complete_tv);
		completeTextView.setOnClickListener(this);
		selectedTagLayout = (FlowTagLayout) rootView.findViewById(R.id.flowTagLayout_selected);
		tagEditText = (EditText) rootView.findViewById(R.id.et_tag);
		tagEditText.addTextChangedListener(textWatcher);
		addImageView = (ImageView) rootView.findViewById(R.id.iv_add);
		addImageView.setOnClickListener(this);
		// Runs as soon as the views exist, so the button starts in the grey empty-list color.
		updateCompleteColor();
		// Tapping the outer layout closes the dialog; the inner panel gets a null listener, which
		// still makes it clickable, so taps on it are consumed and do not reach the outer layout.
		rootView.findViewById(R.id.layout).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				dismiss();
			}
		});
		rootView.findViewById(R.id.new_detail_add_tag_ll).setOnClickListener(null);
	}

	private void showTagCountTips() {
		Toast.makeText(getActivity(), getString(R.string.new_detail_add_tag_count_tips), Toast.LENGTH_SHORT).show();
	}

	private void updateCompleteColor() {
		if (tags.isEmpty()) {
			completeTextView.setTextColor(getResources().getColor(R.color.text_light_3));
		} else {
			completeTextView.setTextColor(accentColor);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.new_detail_add_tag_complete_tv:
				// With no tags the tap does nothing, which matches the grey button color.
				if (tags.isEmpty()) {
					return;
				}
				// The constructor copies the current list into a JSONArray, so edits made while
				// the request runs do not change what is sent.
				AddTagTask addTagTask = new AddTagTask(mid, tags, UserSession.getInstance().getUserInfo().getToken());
				addTagTask.executeTask();
				// Disabled to block repeated submits; AddTagTask enables it again only when the
				// request fails.
				completeTextView.setEnabled(false);

				break;
			case R.id.iv_add:
				// Example: the input " a;b " is trimmed to "a;b", passes the count check, becomes
				// "ab" and is added unless "ab" is already in the list.
				String tag = tagEditText.getText().toString().trim();
				if (!TextUtils.isEmpty(tag)) {
					if (tags.size() < maxTagCount) {
						// Semicolons are removed after the first emptiness check, so input made
						// only of ";" becomes empty here and is dropped by the second check.
						tag = tag.replace(";", "");
						if (tags.contains(tag)) {
							Toast.makeText(getActivity(), getString(R.string.new_detail_add_tag_custom_contian), Toast.LENGTH_SHORT).show();
						} else if (!TextUtils.isEmpty(tag)) {
							tags.add(tag);
							adapter.notifyDataSetChanged();
						}
						updateCompleteColor();
					} else {
						// With three tags already present the new text is rejected with a tip, but
						// the box is still cleared below.
						showTagCountTips();
					}
					// Clearing the text fires the watcher, which switches the add icon back to its
					// unpressed image.
					tagEditText.setText("");
				}
				break;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle args = getArguments();
		if (args != null) {
			mid = getArguments().getInt("tag_mid");
			// If the accent argument is missing, a color resource is used; if there are no
			// arguments at all, both fields keep their default of 0.
			accentColor = args.getInt("tag_accent_color", getResources().getColor(R.color.article_tag_first_bg));
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_new_detail_add_tag, container,false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		initViews(view);
		initAdapter();
	}

	private class AddTagTask extends BaseAsyncTask<Void, Void, Boolean> {
		private JSONArray tagsArray;
		private int mid;
		private String userId;

		public AddTagTask(int mid, List<String> list, String userId){
			try {
				this.mid = mid;
				this.userId = userId;
				tagsArray = new JSONArray();
				// JSONArray.put(int, Object) declares JSONException; the catch logs it and keeps
				// whatever entries were added before it.
				for (int i=0; i<list.size(); i++){
					tagsArray.put(i, list.get(i));
				}
			} catch (Exception e) {
				ThrowableExtension.printStackTrace(e);
			}
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			ApiClient apiClient = new ApiClient();
			// Runs off the main thread; the Boolean returned by the API decides which branch
			// onPostExecute takes.
			return apiClient.addMangaTags(String.valueOf(mid), tagsArray, userId);
		}

		@Override
		protected void onPostExecute(Boolean result) {
			// Skips all UI work when the fragment no longer has a fragment manager by the time the
			// request finishes.
			if (getFragmentManager() != null) {
				if (result) {
					dismiss();
					Toast.makeText(getActivity(), getString(R.string.new_detail_add_tag_success), Toast.LENGTH_SHORT).show();
				} else {
					Toast.makeText(getActivity(), getString(R.string.new_detail_add_tag_fail), Toast.LENGTH_SHORT).show();
					completeTextView.setEnabled(true);
				}
			}
		}
	}

	private class TagAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return tags.size();
		}

		@Override
		public Object getItem(int position) {
			return tags == null ? null : tags.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			final String tag = (String)getItem(position);

			// The holder is stored as the view's tag, so a view is inflated and looked up only
			// when no recycled view is passed in.
			TagViewHolder holder = null;
			if (convertView == null){
				convertView = LayoutInflater.from(getActivity()).inflate(R.layout.item_new_detail_add_tag_delemode, null);
				holder = new TagViewHolder();
				holder.tagText = (TextView) convertView.findViewById(R.id.tv_tag);
				holder.deleteIcon = (ImageView) convertView.findViewById(R.id.iv_delete);
				convertView.setTag(holder);
			} else {
				holder = (TagViewHolder)convertView.getTag();
			}

			holder.tagText.setText(tag);

			// A new drawable is built on every bind: main background fill, a 1dp accent outline
			// and 20dp corners.
			GradientDrawable solidDrawable = new GradientDrawable();
			solidDrawable.setColor(getResources().getColor(R.color.bg_main));
			solidDrawable.setStroke(DisplayUtil.dipToPx(1, getContext()), accentColor);//边线
			solidDrawable.setCornerRadius(DisplayUtil.dipToPx(20, getContext()));
			holder.tagText.setBackgroundDrawable(solidDrawable);

			holder.tagText.setTextColor(accentColor);
			holder.deleteIcon.setVisibility(View.VISIBLE);
			holder.deleteIcon.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// Removes by the position captured at bind time; the notify call rebinds every
					// row so the remaining chips get their new positions.
					tags.remove(position);
					TagAdapter.this.notifyDataSetChanged();
					updateCompleteColor();
				}
			});
			return convertView;
		}
	}

	private class TagTextWatcher implements TextWatcher {

		@Override
		public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

		}

		@Override
		public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

		}

		@Override
		public void afterTextChanged(Editable editable) {
			// The pressed icon appears while the trimmed text is non-empty, the same condition the
			// add button checks before adding.
			if (editable != null && !TextUtils.isEmpty(editable.toString().trim())) {
				addImageView.setImageResource(R.drawable.ic_add_tag_pressed);
			} else {
				addImageView.setImageResource(R.drawable.ic_add_tag_unpressed);
			}
		}
	}

	private class TagViewHolder{
		TextView tagText;//标签名
		ImageView deleteIcon;//删除小标
	}
}
