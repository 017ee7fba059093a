/*
 * Fills each list row with one station's name, description, show text and icon. The displayed
 * position goes through sort_map to find an index into the stations list. Rows handed back by
 * Android are reused instead of inflated again. After changing the shared list or map, the caller
 * calls SomethingChanged to redraw.
 */
package com.dorreza.sp2pd;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

public class CustomList extends ArrayAdapter<String>
{
	private final	Activity		context;
	private 		int[]			sort_map;
	private			ArrayList<Sp2pStation>	stations;
	
	/**
	 * The station list and map are stored by reference, so later edits by the caller reach the
	 * rows once a redraw happens.
	 */
	public CustomList(Activity context, ArrayList<Sp2pStation> st, int[] sm)
	{
		
		super(context, R.layout.list_single);
		this.context = context;
		stations = st;
		sort_map = sm;
	}

	@Override
	public View getView(int position, View oldview, ViewGroup parent)
	{
		View rowView;
		if (oldview == null)
		{
			LayoutInflater inflater = context.getLayoutInflater();
			rowView = inflater.inflate(R.layout.list_single, null, true);
		}
		else
		{
			rowView = oldview;
		}

		TextView	txtTitle;
		TextView	txtDescription;
		TextView	txtShow;
		Sp2pStation	station;
		ImageView	imageView;
		int			index;

		txtTitle = (TextView) rowView.findViewById(R.id.name);
		txtDescription = (TextView) rowView.findViewById(R.id.description);
		txtShow = (TextView) rowView.findViewById(R.id.show);
		imageView = (ImageView) rowView.findViewById(R.id.img);

		// A position past the end of the map, or a negative mapped index, leaves the row
		// unchanged, so a reused row keeps its previous station's contents.
		if (position < sort_map.length)
		{
			index = sort_map[position];
			if (index >= 0)
			{
				station = stations.get(index);
				txtTitle.setText(station.name);
				txtDescription.setText(station.description);
				txtShow.setText(station.showsong);
				imageView.setImageBitmap(station.icon);
			}
		}
		
		return rowView;
	}

	public void SomethingChanged()
	{
		super.notifyDataSetChanged();
	}
}
