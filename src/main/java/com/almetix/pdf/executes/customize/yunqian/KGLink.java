package com.almetix.pdf.executes.customize.yunqian;

import com.KGitextpdf.text.Image;
import com.KGitextpdf.text.Rectangle;

/**
 * 页面上的一个链接：点击区域、链接地址及区域内显示的图片（公章）
 */
public class KGLink {

	private String url;

	private Rectangle rect;

	private Image image;

	public KGLink(String url, Rectangle rect, Image image)
	{
		this.url = url;
		this.rect = rect;
		this.image = image;
	}

	public String getUrl() {		return url;	}

	public Rectangle getRect() {		return rect;	}

	public Image getImage() {		return image;	}

}
