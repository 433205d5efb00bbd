/*
 * Asks a subclass for more data when a RecyclerView scrolls close to the end of its list. Each
 * scroll event reads the visible window from the shared LinearLayoutManager. It calls loadMore
 * only when is_next_page is true and isLoading is false, then sets isLoading itself, so the owner
 * must clear it once the page arrives.
 */
package app.pagination;

import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

public abstract  class  EndlessScrollListener extends RecyclerView.OnScrollListener
{
    public LinearLayoutManager mLayoutManager;
    /**
     * Starts true, so nothing loads until the owner first sets it to false.
     */
    public boolean isLoading= true;

    public boolean is_next_page=false;

   public EndlessScrollListener(LinearLayoutManager layoutManager) {
        this.mLayoutManager = layoutManager;

    }




    @Override
    public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        super.onScrolled(recyclerView, dx, dy);


        int visibleItemCount = mLayoutManager.getChildCount();
        int totalItemCount = mLayoutManager.getItemCount();
        // With 20 items, the first visible at position 11 and 5 on screen, 11 + 5 = 16 reaches 20
        // - 4 = 16, so a load is due.
        int pastVisibleItems = mLayoutManager.findFirstVisibleItemPosition();



        // Request the next page once the visible window is within four items of the end
        if (pastVisibleItems + visibleItemCount >= totalItemCount-4 )
        {

            if (is_next_page )

                if(!isLoading )
                {
                    loadMore();
                    isLoading =true;
                }

        }


    }

    public abstract void loadMore();


}
