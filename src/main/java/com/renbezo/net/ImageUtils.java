package com.renbezo.net;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.Transparency;
import java.awt.image.BufferedImage;

public class ImageUtils {

	/**
	 * Scales img to w x h with the given interpolation hint (a RenderingHints.VALUE_INTERPOLATION_*
	 * value). With higherQuality a large image is halved step by step down to the target, which
	 * looks better than one step with bilinear or bicubic. Opaque images give TYPE_INT_RGB (which
	 * the JPEG writer takes), others TYPE_INT_ARGB.
	 */
	public static BufferedImage getScaledInstance(BufferedImage img, int w, int h, Object renderingHint, boolean higherQuality) {
		int type = img.getTransparency() == Transparency.OPAQUE ? BufferedImage.TYPE_INT_RGB : BufferedImage.TYPE_INT_ARGB;
		BufferedImage ret = img;
		// Without higherQuality the loop runs exactly once, straight to w x h.
		int width = higherQuality ? img.getWidth() : w;
		int height = higherQuality ? img.getHeight() : h;
		do {
			if (higherQuality) {
				// Halve each side but never go below the target: 1000x800 to 300x300 goes 500x400,
				// then 300x300. An image smaller than the target lands on w x h in one step.
				width = width / 2 > w ? width / 2 : w;
				height = height / 2 > h ? height / 2 : h;
			}
			BufferedImage tmp = new BufferedImage(width, height, type);
			Graphics2D g = tmp.createGraphics();
			g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, renderingHint);
			g.drawImage(ret, 0, 0, width, height, null);
			g.dispose();
			ret = tmp;
		} while (width != w || height != h);
		return ret;
	}
}
