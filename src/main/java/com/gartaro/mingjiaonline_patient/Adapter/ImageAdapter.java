/*
 * Binds a list of image locations to RecyclerView grid cells and loads each one with Glide. A tap
 * on a cell is passed, with its adapter position, to the Context given to the constructor, which
 * must implement OnItemClickListener.
 */
package com.gartaro.mingjiaonline_patient.Adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.gartaro.mingjiaonline_patient.R;

import java.util.List;

/**
 * 图片适配器
 */
public class ImageAdapter extends RecyclerView.Adapter<ImageAdapter.ImageViewHolder>
{

    private List<String> mImages;
    private Context mContext;
    private OnItemClickListener onItemClickListener;

    public ImageAdapter(List<String> images, Context context)
    {
        mImages = images;
        mContext = context;
        // The cast throws ClassCastException unless the context implements OnItemClickListener.
        onItemClickListener = (OnItemClickListener) context;
    }

    @Override
    public ImageViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {

        View view = LayoutInflater.from(mContext).inflate(R.layout.grid_item_of_image, parent, false);

        return new ImageViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ImageViewHolder holder, int position)
    {
        String url = mImages.get(position);
        // 本地图片路径需要加上 file:// 前缀
        if (!url.startsWith("http:") && !url.startsWith("https:"))
        {
            url = "file://" + url;
        }
        Glide.with(mContext).load(url).into(holder.iv);
    }

    @Override
    public int getItemCount()
    {
        // A null list gives an empty grid instead of throwing.
        return mImages == null ? 0 : mImages.size();
    }

    class ImageViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener
    {

        ImageView iv;

        public ImageViewHolder(View itemView)
        {
            super(itemView);
            iv = (ImageView) itemView.findViewById(R.id.image_item);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v)
        {
            // getAdapterPosition reads the holder's current position, so taps stay correct after
            // items shift; it can be RecyclerView.NO_POSITION while the adapter is updating.
            onItemClickListener.onItemClick(v, getAdapterPosition());
        }
    }

    public interface OnItemClickListener
    {
        public void onItemClick(View view, int postion);
    }
}
