package com.inmobi.ads.device;

/** Stand-in for the ad SDK's ad as the ad server answered it: its markup, kind and click address. */
public final class AdData {
	private final AdContentType contentType;
	private final AdAction adAction;
	private final String markup;
	private final String clickUrl;

	public AdData(AdContentType contentType, AdAction adAction, String markup, String clickUrl) {
		this.contentType = contentType;
		this.adAction = adAction;
		this.markup = markup;
		this.clickUrl = clickUrl;
	}

	public AdContentType getContentType() {
		return contentType;
	}

	public AdAction getAdAction() {
		return adAction;
	}

	public String getMarkup() {
		return markup;
	}

	public String getClickUrl() {
		return clickUrl;
	}
}
