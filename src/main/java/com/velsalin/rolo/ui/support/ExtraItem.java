package com.velsalin.rolo.ui.support;

/**
 * A list row that is not a contact or a message: the tip card a list shows at its top (verify
 * your phone, make Rolo the SMS app, ...). Adapters tell it from the other rows by its type.
 */
public class ExtraItem {
}
