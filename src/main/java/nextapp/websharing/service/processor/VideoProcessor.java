/*
 * Serves the "video" command group against the host's VideoManager, in the same shape as the image
 * group. A private ProcessorFactory holds a delete handler and a list handler, and process
 * delegates to it. Delete removes videos by numeric id. List accepts only the "videos" type and
 * returns a page of the camera roll or, for the owner, of all videos, plus a flag for thumbnail
 * support.
 */
package nextapp.websharing.service.processor;

import nextapp.websharing.host.Host;
import nextapp.websharing.host.HostException;
import nextapp.websharing.host.MediaIndex;
import nextapp.websharing.host.QueryResult;
import nextapp.websharing.host.Video;
import nextapp.websharing.host.VideoManager;
import nextapp.websharing.host.VideoQuery;
import nextapp.websharing.service.AccessDeniedException;
import nextapp.websharing.service.Context;
import nextapp.websharing.service.Processor;
import nextapp.websharing.service.ProcessorFactory;
import nextapp.websharing.service.Synchronizer;
import nextapp.websharing.util.DomUtil;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class VideoProcessor
implements Processor {

	/**
	 * Filled once in the constructor with the two inner handlers.
	 */
	private ProcessorFactory processorFactory;
	
	public VideoProcessor() {
		super();
		
		processorFactory = new ProcessorFactory();
		processorFactory.register(new DeleteProcessor());
		processorFactory.register(new ListProcessor());
	}
	
	@Override
	public String getName() {
		return "video";
	}

	@Override
	public int getPermissions() {
	    return 2049;
	}

	@Override
	public void process(Context context, Element dir) 
	throws AccessDeniedException, HostException {
		processorFactory.processContent(context, dir);
	}

	private class DeleteProcessor
	implements Processor {
	
		@Override
		public String getName() {
			return "delete";
		}
	
		@Override
		public int getPermissions() {
		    // Returns the outer value with bit 2 also set, read through VideoProcessor.this.
		    return VideoProcessor.this.getPermissions() | 2;
		}
	
		/**
		 * Deletes ids in document order and answers "ok" after the loop. A non-numeric id throws
		 * NumberFormatException partway, leaving earlier deletions in effect and the response
		 * element without text.
		 */
		@Override
		public void process(Context context, Element deleteElement) 
		throws AccessDeniedException, HostException {
	
			Element response = context.addResponseElement();
	
			Host host = context.getHost();
			VideoManager videoManager = host.getVideoManager();
	
			MediaIndex mediaIndex = Synchronizer.getMediaIndex(host, deleteElement);
	
			Element[] itemElements = DomUtil.getChildElementsByTagName(deleteElement, "item");
			
			for (int i = 0; i < itemElements.length; ++i) {
				int id = Integer.parseInt(DomUtil.getElementText(itemElements[i]));
				videoManager.delete(mediaIndex, id);
			}
			DomUtil.setElementText(response, "ok");
		}
	}
	
	private class ListProcessor
	implements Processor {

		@Override
		public String getName() {
			return "list";
		}

		@Override
		public int getPermissions() {
		    return VideoProcessor.this.getPermissions();
		}

		@Override
		public void process(Context context, Element list) 
		throws AccessDeniedException, HostException {
			// "videos" is the only accepted type; anything else, including a missing attribute,
			// raises HostException.
			String type = list.getAttribute("type");
			if ("videos".equals(type)) {
				processVideos(context, list);
			} else {
				throw new HostException("Illegal list type: " + type, null);
			}
		}
		
		public void processVideos(Context context, Element list) 
		throws AccessDeniedException, HostException {
			int startIndex = Integer.parseInt(list.getAttribute("start-index"));
			int endIndex = Integer.parseInt(list.getAttribute("end-index"));

			Host host = context.getHost();
			MediaIndex mediaIndex = Synchronizer.getMediaIndex(host, list);
			VideoManager videoManager = host.getVideoManager();
			
			Element response = context.addResponseElement();
			Document document = response.getOwnerDocument();
			Element videoList = document.createElement("video-list");
			
			VideoQuery q;
			// all="1" selects every video and requires the owner; any other value, or none, lists
			// the camera roll for any caller. The response element already exists when a denial is
			// thrown.
			if ("1".equals(list.getAttribute("all"))) {
				if (!host.getUserState().isOwner()) {
					throw new AccessDeniedException(true);
				}
				q = VideoQuery.forAll();
			} else {
				q = VideoQuery.forCameraRoll();
			}
			
			QueryResult<Video> qr = videoManager.getVideos(mediaIndex, startIndex, endIndex, q);

			// thumbs is "1" or "0" from hasThumbnailSupport, and it is set once for the whole list
			// rather than per item.
			videoList.setAttribute("thumbs", videoManager.hasThumbnailSupport() ? "1" : "0");
			
			// As in the image list, count and the range are taken from the QueryResult, not echoed
			// from the request.
			videoList.setAttribute("count", Integer.toString(qr.getCount()));
			videoList.setAttribute("start-index", Integer.toString(qr.getStartIndex()));
			videoList.setAttribute("end-index", Integer.toString(qr.getEndIndex()));
			
			for (Video video : qr.getValues()) { 
				String contentType = video.getContentType();

				Element item = document.createElement("item");
				DomUtil.setPropertyElementValue(item, "id", Integer.toString(video.getId()));
				DomUtil.setPropertyElementValue(item, "type", contentType);
				// Each item carries only id, type and title; no date or thumbnail size is written
				// here.
				DomUtil.setPropertyElementValue(item, "title", video.getTitle());
				videoList.appendChild(item);
			}
			
			response.appendChild(videoList);
		}
	}
}
