package app.pagination;

/**
 * Callback carrying a single int, num, for the current item.
 */
public interface CurrentItemCallback
{
    void setCurrentItemCallback(int num);

}
