/*
 * FileItem subtype with no added members, taken by JsonAppProfile's cloud helpers.
 */
package app.accountsetup;

import app.files.FileItem;

public class CloudFileItem extends FileItem {
}
