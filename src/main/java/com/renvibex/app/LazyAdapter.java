/*
 * Adapter that renders a vector of Annonce items into list_row views in two styles. Located
 * reports get a coloured line badge, two proportional bars, a date and a distance. Items with
 * hideLocation get a white-text info style with no badge or distance. Badge colours come from the
 * static BgCol map, keyed by line name and replaced on every constructor call. getView reuses
 * convertView when given, and each branch sets its own background, text colours and badge and
 * distance visibility, so a recycled row takes the right style.
 */
package com.renvibex.app;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Vector;

public class LazyAdapter extends BaseAdapter {

	private Activity activity;
	private Vector<Annonce> data;
	/**
	 * Static, so every adapter uses the inflater from the most recent construction.
	 */
	private static LayoutInflater inflater = null;
	private Resources res;
	private String villeCrt;

	public static HashMap<String, String> BgCol;

	public LazyAdapter(Activity a, Vector<Annonce> d,
			HashMap<String, String> bgCol, String villeCrt) {
		activity = a;
		data = d;
		inflater = (LayoutInflater) activity
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		res = activity.getResources();
		BgCol = bgCol;
		this.villeCrt = villeCrt;
	}

	public int getCount() {
		return data.size();
	}

	public boolean isEnabled(int position) {
		// A row is clickable when it has a location or a non-empty URL; only hidden-location items
		// with an empty URL are disabled.
		return (!data.get(position).isHideLocation())
				|| data.get(position).getUrl().length() != 0;
	}

	public Object getItem(int position) {
		// Returns the position itself, not the Annonce.
		return position;
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		View vi = convertView;
		if (convertView == null)
			vi = inflater.inflate(R.layout.list_row, null);

		TextView title = (TextView) vi.findViewById(R.id.title); // title
		TextView commentaire = (TextView) vi.findViewById(R.id.artist); // artist
																		// name
		TextView duration = (TextView) vi.findViewById(R.id.duration); // duration
		TextView tVDistance = (TextView) vi.findViewById(R.id.textViewDistance); // distance
		ImageView imageCategorie = (ImageView) vi.findViewById(R.id.list_image); // thumb
																					// image
		TextView lLine = (TextView) vi.findViewById(R.id.lineIcon);

		TextView tvPositif = (TextView) vi.findViewById(R.id.textViewPositif);
		TextView tvNegatif = (TextView) vi.findViewById(R.id.textViewNegatif);
		LinearLayout llPositif = (LinearLayout) vi
				.findViewById(R.id.linearPositif);
		LinearLayout llNegatif = (LinearLayout) vi
				.findViewById(R.id.linearNegatif);
		Annonce annonce = data.elementAt(position);

		if (!annonce.isHideLocation()) {
			vi.setBackgroundResource(R.drawable.list_selector);
			String line = annonce.getBus();

			if (line.length() == 0) {
				lLine.setVisibility(View.GONE);
			} else {
				lLine.setVisibility(View.VISIBLE);
				// Only one leading zero is stripped: "05" becomes "5", "007" becomes "07"; the
				// stripped name is the BgCol key.
				if (line.length() != 0 && line.charAt(0) == '0') {
					line = line.substring(1);
				}
				lLine.setText(line);

				int title_color = Color.BLACK;
				// If the line has no entry or its value does not parse, the empty catch leaves the
				// badge black and the text colour as it was before.
				try {
					title_color = Color.parseColor(BgCol.get(line));
					// A pure white badge gets black text; every other colour gets white text.
					if (BgCol.get(line).toLowerCase().equals("#ffffff")) {
						lLine.setTextColor(Color.BLACK);
					} else {
						lLine.setTextColor(Color.WHITE);
					}
				} catch (Exception e) {
				}
				lLine.setBackgroundDrawable(drawBadge(title_color));
			}
			// The bar weights are the lengths of getArret() and getTag(): lengths 6 and 2 give
			// weights 0.75 and 0.25, so the first bar takes three quarters of the row.
			float positif = annonce.getArret().length();
			float negatif = annonce.getTag().length();

			llPositif.setLayoutParams(new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT,
					positif / (positif + negatif)));
			llNegatif.setLayoutParams(new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT,
					negatif / (positif + negatif)));

			tvPositif.setText(annonce.getArret().length() + "");
			tvNegatif.setText(annonce.getTag().length() + "");
			if (annonce.getDirection().length() == 0) {
				title.setText(annonce.getArret() + " (à l'arrêt)");
			} else {
				title.setText(annonce.getArret() + annonce.getDirection());
			}
			String com1 = "";

			if (annonce.getCommentaire().length() != 0) {
				com1 = " - " + annonce.getCommentaire();
			}
			if (annonce.getCommentaire().length() > 0) {
				commentaire.setText("#" + annonce.getTag() + com1);
			} else {
				commentaire.setText("#" + annonce.getTag());
			}
			// A date equal to R.string.instant is shown bare; any other date gets the "Il y a ~"
			// prefix.
			if (activity.getResources().getString(R.string.instant)
					.equals(annonce.getDate())) {
				duration.setText(annonce.getDate());
			} else {
				duration.setText("Il y a ~" + annonce.getDate());
			}
			imageCategorie.setImageResource(annonce.getImgCategorieId());
			tVDistance.setText(annonce.getDistance());
			commentaire.setTextColor(Color.BLACK);
			title.setTextColor(Color.BLACK);
			tVDistance.setVisibility(View.VISIBLE);
		} else {
			vi.setBackgroundResource(R.drawable.list_selector_info);

			imageCategorie.setImageResource(annonce.getImgCategorieId());

			title.setTextColor(Color.WHITE);
			title.setText(annonce.getTitle());

			tVDistance.setVisibility(View.GONE);
			lLine.setVisibility(View.GONE);
			commentaire.setText("#" + annonce.getTag() + " - "
					+ annonce.getCommentaire());
			commentaire.setTextColor(Color.WHITE);
			// Info items with an empty date show the current city name, villeCrt, instead.
			if (annonce.getDate().length() > 0) {
				if (activity.getResources().getString(R.string.instant)
						.equals(annonce.getDate())) {
					duration.setText(annonce.getDate());
				} else {
					duration.setText("Il y a ~" + annonce.getDate());
				}
			} else {
				duration.setText(villeCrt);
			}

		}
		return vi;
	}

	private Drawable drawBadge(final int color) {
		GradientDrawable myGradient = new GradientDrawable(
				GradientDrawable.Orientation.BOTTOM_TOP, new int[] {
						color - 0x78000000, color, color - 0x78000000 });
		myGradient.setGradientType(GradientDrawable.LINEAR_GRADIENT);
		// Eight values give an x and y radius for each of the four corners, all 10 pixels.
		myGradient.setCornerRadii(new float[] { 10, 10, 10, 10, 10, 10, 10, 10 });
		myGradient.setStroke(4, Color.GRAY);
		return myGradient;
	}
}
