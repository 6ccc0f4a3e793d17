package com.velsalin.rolo.ui.support;

/**
 * Marker a list fragment holds while its screen is live (the chat and contact picker lists);
 * dropped when the view goes.
 */
public interface SupportMarker {
}
