/* Stand-in for the file picker library's SortingTypes (the library is not served): the value the app uses. */
package droidninja.filepicker.models.sort;

public enum SortingTypes {
    name
}
