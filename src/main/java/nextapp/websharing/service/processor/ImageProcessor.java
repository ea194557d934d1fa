/*
 * Serves the "image" command group against the host's ImageManager. The constructor registers a
 * delete handler and a list handler on a private ProcessorFactory, and process delegates to its
 * processContent. Both handlers pick a MediaIndex through Synchronizer. Delete removes images by
 * numeric id. List returns either a page of folders or a page of images; folder listing, and any
 * image query other than the camera roll, is limited to the owner.
 */
package nextapp.websharing.service.processor;

import nextapp.websharing.host.Host;
import nextapp.websharing.host.HostException;
import nextapp.websharing.host.Image;
import nextapp.websharing.host.ImageFolder;
import nextapp.websharing.host.ImageManager;
import nextapp.websharing.host.ImageQuery;
import nextapp.websharing.host.MediaIndex;
import nextapp.websharing.host.QueryResult;
import nextapp.websharing.service.AccessDeniedException;
import nextapp.websharing.service.Context;
import nextapp.websharing.service.Processor;
import nextapp.websharing.service.ProcessorFactory;
import nextapp.websharing.service.Synchronizer;
import nextapp.websharing.util.DomUtil;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class ImageProcessor
implements Processor {

	/**
	 * Filled once in the constructor with the two inner handlers.
	 */
	private ProcessorFactory processorFactory;
	
	public ImageProcessor() {
		super();
		
		processorFactory = new ProcessorFactory();
		processorFactory.register(new DeleteProcessor());
		processorFactory.register(new ListProcessor());
	}
	
	@Override
	public String getName() {
		return "image";
	}

	@Override
	public int getPermissions() {
	    return 1025;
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
		    // Returns the outer value with bit 2 also set, read through ImageProcessor.this so it
		    // follows the outer value.
		    return ImageProcessor.this.getPermissions() | 2;
		}

		/**
		 * Deletes each item id in document order and answers "ok" once the loop finishes. A
		 * non-numeric id throws NumberFormatException partway, which leaves earlier deletions done
		 * and the response element added without text.
		 */
		@Override
		public void process(Context context, Element deleteElement) 
		throws AccessDeniedException, HostException {

			Element response = context.addResponseElement();

			Host host = context.getHost();
			ImageManager imageManager = host.getImageManager();

			MediaIndex mediaIndex = Synchronizer.getMediaIndex(host, deleteElement);

			Element[] itemElements = DomUtil.getChildElementsByTagName(deleteElement, "item");
			
			for (int i = 0; i < itemElements.length; ++i) {
				int id = Integer.parseInt(DomUtil.getElementText(itemElements[i]));
				imageManager.delete(mediaIndex, id);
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
		    return ImageProcessor.this.getPermissions();
		}

		@Override
		public void process(Context context, Element list) 
		throws AccessDeniedException, HostException {
			// The type attribute must be exactly "folders" or "images"; anything else, including a
			// missing attribute, raises HostException.
			String type = list.getAttribute("type");
			if ("folders".equals(type)) {
				processFolders(context, list);
			} else if ("images".equals(type)) {
				processImages(context, list);
			} else {
				throw new HostException("Illegal list type: " + type, null);
			}
		}
		
		public void processFolders(Context context, Element list) 
		throws AccessDeniedException, HostException {
			
			Host host = context.getHost();
			
			// The owner check comes before any parsing and before the response element is added,
			// so a non-owner gets AccessDeniedException and nothing is written.
			if (!host.getUserState().isOwner()) {
				throw new AccessDeniedException(true);
			}
			
			int startIndex = Integer.parseInt(list.getAttribute("start-index"));
			int endIndex = Integer.parseInt(list.getAttribute("end-index"));

			MediaIndex mediaIndex = Synchronizer.getMediaIndex(host, list);

			ImageManager imageManager = host.getImageManager();
			
			Element response = context.addResponseElement();
			Document document = response.getOwnerDocument();
			
			Element folderList = document.createElement("folder-list");
			
			QueryResult<ImageFolder> qr = 
				imageManager.getImageFolders(
						mediaIndex, startIndex, endIndex);
			
			// count, start-index and end-index are taken from the QueryResult, not echoed from the
			// request.
			folderList.setAttribute("count", Integer.toString(qr.getCount()));
			folderList.setAttribute("start-index", Integer.toString(qr.getStartIndex()));
			folderList.setAttribute("end-index", Integer.toString(qr.getEndIndex()));
			
			for (ImageFolder folder : qr.getValues()) {
				Element item = document.createElement("item");
				DomUtil.setPropertyElementValue(item, "id", Integer.toString(folder.getId()));
				DomUtil.setPropertyElementValue(item, "name", folder.getName());
				folderList.appendChild(item);
			}
			response.appendChild(folderList);
		}

		public void processImages(Context context, Element list) 
		throws AccessDeniedException, HostException {
			
			int startIndex = Integer.parseInt(list.getAttribute("start-index"));
			int endIndex = Integer.parseInt(list.getAttribute("end-index"));

			Host host = context.getHost();
			MediaIndex mediaIndex = Synchronizer.getMediaIndex(host, list);
			ImageManager imageManager = host.getImageManager();
			
			Element response = context.addResponseElement();
			Document document = response.getOwnerDocument();
			Element imageList = document.createElement("image-list");
			
			ImageQuery q;
			// all="1" wins over folder, and both require the owner; with neither attribute, the
			// camera roll is listed for any caller. Example: all="1" together with folder="7"
			// queries all images, not folder 7. The response element already exists when a denial
			// is thrown here.
			if ("1".equals(list.getAttribute("all"))) {
				if (!host.getUserState().isOwner()) {
					throw new AccessDeniedException(true);
				}
				q = ImageQuery.forAll();
			} else if (list.hasAttribute("folder")) {
				if (!host.getUserState().isOwner()) {
					throw new AccessDeniedException(true);
				}
				q = ImageQuery.forFolderId(Integer.parseInt(list.getAttribute("folder")));
			} else {
				q = ImageQuery.forCameraRoll();
			}
			
			QueryResult<Image> qr = imageManager.getImages(mediaIndex, startIndex, endIndex, q);
			
			imageList.setAttribute("count", Integer.toString(qr.getCount()));
			imageList.setAttribute("start-index", Integer.toString(qr.getStartIndex()));
			imageList.setAttribute("end-index", Integer.toString(qr.getEndIndex()));
			
			for (Image image : qr.getValues()) { 
				String contentType = image.getContentType();

				Element item = document.createElement("item");
				DomUtil.setPropertyElementValue(item, "id", Integer.toString(image.getId()));
				DomUtil.setPropertyElementValue(item, "date", Long.toString(image.getDate()));
				DomUtil.setPropertyElementValue(item, "type", contentType);
				// Thumbnail width and height are written only when a thumbnail content type
				// exists, so they are optional in each item.
				if (image.getThumbnailContentType() != null) {
					DomUtil.setPropertyElementValue(item, "thumb-width", Integer.toString(image.getThumbnailWidth()));
					DomUtil.setPropertyElementValue(item, "thumb-height", Integer.toString(image.getThumbnailHeight()));
				}
				imageList.appendChild(item);
			}
			
			response.appendChild(imageList);
		}
	}
}
