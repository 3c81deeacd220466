/*
 * Builds or reuses the gallery view for one recommendation and fills its logo from a shared bitmap
 * loader. A new view sizes its logo to the fixed accordion height, with a width that keeps the
 * item's aspect ratio, and insets a foreground by 40dp on each side. The bitmap is taken from the
 * loader's cache when present; otherwise a load is queued for the item's image URL. With no loader
 * set, the logo stays empty.
 */
package cn.elvetro.manga.logic;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout.LayoutParams;

import cn.elvetro.manga.ui.hd.RecomGallery;
import cn.elvetro.manga.util.DisplayUtil;
import cn.elvetro.wbk.ui.R;

/**
 * 加载推荐item的factory，根据推荐item的index返回对应的item view
 */
public class RecomViewFactory implements RecomGallery.RecomViewFactory {
	private BitmapLoader loader;
	
	public void setLoader(BitmapLoader loader) {
		this.loader = loader;
	}

	/**
	 * 返回指定index的推荐图片View
	 * 
	 * @param index
	 *            推荐图片的索引
	 * @param convertView
	 *            实现ViewHolder机制的复用View
	 * @param viewItem
	 *            RecomItemView实例，包含了推荐的标题、图片地址以及id号等信息
	 * @param parentView
	 *            推荐图片View所在的容器
	 */
	@Override
	public View createItemView(int index, View convertView, RecomGallery.RecomItemView viewItem, ViewGroup parentView) {
		//解析传入的RecomItemView实例，获取推荐的具体信息
		RecomItem recomItem = (RecomItem) viewItem;
		View recomItemView = null;
		ImageView recomLogo = null;

		if (convertView == null) {
			//创建推荐View	
			recomItemView = LayoutInflater.from(parentView.getContext()).inflate(R.layout.hd_item_recom_gallery, null);

			//取得logo	
			recomLogo = (ImageView) recomItemView.findViewById(R.id.recom_logo);
			
	        //用父容器的高度来设置logo，使之保持宽高比不变
			Resources resources = parentView.getContext().getResources();
	        int height = resources.getDimensionPixelSize(R.dimen.main_accordion_height);
	        // Width keeps the item's aspect ratio: a height of 300 with a 640x480 item gives
	        // ceil(300*640/480) = 400.
	        int width = (int) Math.ceil(height * recomItem.width * 1.0 / recomItem.height);
	        
	        //设置logo的宽度	
	        LayoutParams logoParams = new LayoutParams(width, height);
			recomLogo.setLayoutParams(logoParams);

			//设置logo前景层的宽度
	        int fgWidth = width - DisplayUtil.dipToPx(40.0F, parentView.getContext()) * 2;
	        View foreground = recomItemView.findViewById(R.id.recom_foreground);
	        LayoutParams fgParams = new LayoutParams(fgWidth, height);
	        fgParams.leftMargin = DisplayUtil.dipToPx(40.0F, parentView.getContext());
	        fgParams.rightMargin = DisplayUtil.dipToPx(40.0F, parentView.getContext());	    
	        foreground.setLayoutParams(fgParams);
		} else {
			// A reused view keeps the sizes computed when it was first built; they are not
			// recomputed for the new item.
			recomItemView = convertView;
			recomLogo = (ImageView) recomItemView.findViewById(R.id.recom_logo);
		}

		//加载推荐logo
		Bitmap b = loader != null ? loader.getBitmap(index+Integer.MIN_VALUE) : null;
	    if (b != null) {
	        recomLogo.setImageBitmap(b);
	    } else if (loader != null) {
	    	loader.loadImage(index+Integer.MIN_VALUE, recomItem.imageUrl, recomLogo);
	    }
		
		return recomItemView;
	}
}
