/*
 * Feeds a list of Offer objects to a list view as offer_wall_item rows. getView reuses a recycled
 * row when one is given, fills its title, subtitles, prize, image and status from the offer at
 * that position, and hides subtitles that are empty.
 */
package com.elrenix.devsdk;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.wuman.androidimageloader.ImageLoader;
import com.wuman.androidimageloader.ImageViewBinder;

import java.util.ArrayList;

public class OfferWallListAdapter extends BaseAdapter
{  
	/**
	 * Held by reference as passed in, so getCount and getView see later changes to the same list
	 * once the view is notified.
	 */
	private ArrayList<Offer> offerList;
    private LayoutInflater inflator;
    
    private ImageLoader imageLoader;
    private ImageViewBinder binder;
      
    public OfferWallListAdapter(Context context, ArrayList<Offer> offerList)  
    {
    	this.offerList = offerList;
    	
        this.inflator = LayoutInflater.from(context);
        
        this.imageLoader = LSDevSDK.imageLoader;
        this.binder = new ImageViewBinder(this.imageLoader);
    }
    
    public int getCount()  
    {
        return offerList.size();
    }

    public Object getItem(int position)  
    {
        return offerList.get(position);
    }

    public long getItemId(int position)  
    {
        // The row position serves as the item id.
        return position;
    }
  
    public View getView(int position, View convertView, ViewGroup parent) 
    {
        // A recycled row is reused as is; only a missing row is inflated.
        if (convertView == null) 
        {
            convertView = inflator.inflate(R.layout.offer_wall_item, null);
        }
        
        ImageView offerImage = (ImageView)convertView.findViewById(R.id.ItemImage);
        TextView offerTitle = (TextView)convertView.findViewById(R.id.ItemTitle);
        TextView subTitle1 = (TextView)convertView.findViewById(R.id.ItemSubTitle1);
        TextView offerStatus = (TextView)convertView.findViewById(R.id.ItemStatus);
        TextView offerPrize = (TextView)convertView.findViewById(R.id.ItemPrize);
        TextView subTitle2 = (TextView)convertView.findViewById(R.id.ItemSubTitle2);
        
        Offer offer = this.offerList.get(position);
        
        offerTitle.setText(offer.getTitle());
        
        subTitle2.setText(offer.getSubTitle2());
        subTitle1.setText(offer.getSubTitle1());
        
        // Visibility is set in both branches because a recycled row keeps whatever state its
        // previous offer left.
        if (offer.getSubTitle1().compareTo("") == 0)
        {
        	subTitle1.setVisibility(View.GONE);
        }
        else
        {
        	subTitle1.setVisibility(View.VISIBLE);
        }
        
        if (offer.getSubTitle2().compareTo("") == 0)
        {
        	subTitle2.setVisibility(View.GONE);
        }
        else
        {
        	subTitle2.setVisibility(View.VISIBLE);
        }
   
        
        offerPrize.setText(offer.getPrizeTag());
        // Both colours are set explicitly for the same recycling reason.
        if (offer.highlight)
        {
        	offerPrize.setTextColor(Color.RED);
        }
        else
        {
        	offerPrize.setTextColor(Color.BLACK);
        }
        
        offerPrize.setVisibility(View.VISIBLE);
        
        binder.bind(offerImage, offer.getImageUrl());

        // The row's context is cast to Activity, which holds only when the adapter was built with
        // an Activity, since rows are inflated from that context.
        offerStatus.setText(offer.getStatusText((Activity)convertView.getContext()));
        offerStatus.setBackgroundColor(offer.getStatusBackgroundColor((Activity)convertView.getContext()));
        
        return convertView;
    }
}
