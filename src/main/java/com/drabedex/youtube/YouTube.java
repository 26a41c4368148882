/*
 * Downloads an XML feed from a URL and turns each entry element into a YouTubeVideo holding its
 * title, media url, duration and first thumbnail url. One pass over pull-parser events builds each
 * video, with currentYouTubeVideo holding the entry in progress between its start and end tags.
 */
package com.drabedex.youtube;

import android.util.Log;

import com.drabedex.types.Group;
import com.drabedex.types.YouTubeVideo;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class YouTube {
	public static Group<YouTubeVideo> retrieveVideos(String youtubelink) {
		InputStream stream = null;
		try {
			XmlPullParserFactory parserCreator = XmlPullParserFactory.newInstance();
			XmlPullParser parser = parserCreator.newPullParser();

			stream = new URL(youtubelink).openStream();
			parser.setInput(stream, null);
			
			int parserEvent = parser.getEventType();
			
			Group<YouTubeVideo> youTubeVideos = new Group<YouTubeVideo>();
			// Set only between an entry's start and end tags, so the null check skips titles that
			// sit outside any entry.
			YouTubeVideo currentYouTubeVideo = null;
			while(parserEvent != XmlPullParser.END_DOCUMENT) {
				switch(parserEvent) {
					case XmlPullParser.START_TAG:
						String tag = parser.getName();
						if(tag.equals("entry"))
							currentYouTubeVideo = new YouTubeVideo();
						else if(tag.equals("title") && currentYouTubeVideo != null)
							currentYouTubeVideo.title = parser.nextText();
						else if(tag.equals("media:content")) {
							int count = parser.getAttributeCount();
							for(int i = 0; i < count; ++i) {
								if(parser.getAttributeName(i).equals("url"))
									currentYouTubeVideo.url = parser.getAttributeValue(i);
								else if(parser.getAttributeName(i).equals("duration"))
									currentYouTubeVideo.duration = Integer.parseInt(parser.getAttributeValue(i));
							}
						}
						else if(tag.equals("media:thumbnail") && currentYouTubeVideo.thumbnail == null) {
							// only the first thumbnail of an entry is kept
							int count = parser.getAttributeCount();
							for(int i = 0; i < count; ++i) {
								if(parser.getAttributeName(i).equals("url")) {
									currentYouTubeVideo.thumbnail = parser.getAttributeValue(i);
									break;
								}
							}
						}
						break;
					case XmlPullParser.END_TAG:
						if(parser.getName().equals("entry")) {
							// Each video is added when its end tag arrives, so the group keeps
							// feed order.
							youTubeVideos.add(currentYouTubeVideo);
							currentYouTubeVideo = null;
						}
						break;
				}
				parserEvent = parser.next();
			}
			
			return youTubeVideos;
		}
		catch(Exception exception) {
			// Any network or parse failure is logged and falls through to return null, so callers
			// get null rather than an empty group.
			Log.e("dd", "exception: ", exception);
		}
		finally {
			if(stream != null) {
				try {
					stream.close();
				}
				catch(IOException ignored) {
				}
			}
		}
		
		return null;
	}
}
