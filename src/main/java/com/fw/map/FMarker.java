package com.fw.map;

/** An image on the map at a point, turned by its angle, with an optional pop. */
public class FMarker extends FOverlay {

	public interface OnMarkerClickListener {
		void OnMarkerClick(FMarker marker);
	}

	int type;
	String title;
	FLatLon postion;
	float angle;
	int drawable;
	Pop pop;
	String address;
	OnMarkerClickListener clickListener;

	public void setType(int type) {
		this.type = type;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getTitle() {
		return title;
	}

	public void setPostion(FLatLon postion) {
		this.postion = postion;
	}

	public FLatLon getPostion() {
		return postion;
	}

	public void setAngle(float angle) {
		this.angle = angle;
	}

	/** resId of the marker image. */
	public void setDrawable(int drawable) {
		this.drawable = drawable;
	}

	public void setPopText(Pop pop) {
		this.pop = pop;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public void setOnMarkerClickListener(OnMarkerClickListener listener) {
		this.clickListener = listener;
	}
}
