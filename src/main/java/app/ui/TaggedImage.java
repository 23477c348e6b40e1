package app.ui;

import java.io.InputStream;

import javafx.scene.image.Image;

/**
 * Adds a tag to an image so if we need to store additional data related to
 * the image, we can store that using the tag.
 */
public class TaggedImage extends Image
{
	Object tag;
	
	/**
	 * Create a new image object with the specified tag object
	 * @param tag The new image tag object. Can be any object, and can be empty as well.
	 */
	public TaggedImage( Object tag, InputStream is )
	{
		super( is );
		
		this.tag = tag;
	}

	/**
	 * Create a new image object with a tag object
	 * @param tag The new image tag object. Can be anything you use, can be empty as well.
	 */
	public TaggedImage( Object tag, String url )
	{
		super( url );
		
		this.tag = tag;
	}

	/**
	 * Create a new image object with a tag object
	 * @param tag The new image tag object. Can be anything you use, can be empty as well.
	 */
	public TaggedImage( Object tag, String url, boolean backgroundLoading )
	{
		super( url, backgroundLoading );
		
		this.tag = tag;
	}
	
	/**
	 * Create a tagged image with the specified image tag object
	 * @param tag The new image tag object. Can be anything you use, can be empty as well.
	 */
	public TaggedImage( Object tag, String url, double requestedWidth, double requestedHeight, boolean preserveRatio, boolean smooth, boolean backgroundLoading )
	{
		super(url, requestedWidth, requestedHeight, preserveRatio, smooth, backgroundLoading );
		this.tag = tag;
	}
	
	protected void finalize() throws Throwable
	{
		super.finalize(); 	
	}
}
