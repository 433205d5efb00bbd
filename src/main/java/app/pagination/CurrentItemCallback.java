package app.pagination;

/**
 * Lets a page ask its host to show another item of the pager.
 */
public interface CurrentItemCallback
{
    void setCurrentItem(int item);

}
