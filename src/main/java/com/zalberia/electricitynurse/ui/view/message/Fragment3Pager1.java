/*
 * Shows a pull-to-refresh list of hot activity messages loaded page by page from the server, and
 * opens a detail screen when an item is tapped. initView builds the adapter and list, then wires
 * refresh and load-more callbacks. Each callback sets isRefresh and calls getHotMes, which picks
 * the page number, fetches it off the main thread and merges the result on the main thread.
 * loadDataComplete stops both spinners and shows or hides the empty-state view from the adapter's
 * item count. isRefresh must be set before each getHotMes call, because both the page choice and
 * the clearing of old items read it.
 */
package com.zalberia.electricitynurse.ui.view.message;

import android.support.v7.widget.LinearLayoutManager;
import android.util.Log;
import android.view.View;

import com.jaydenxiao.common.base.BaseBindingAdapter;
import com.jaydenxiao.common.base.BaseBindingVH;
import com.jaydenxiao.common.base.BaseFragment;
import com.jaydenxiao.common.commonutils.ToastUtil;
import com.jcodecraeer.xrecyclerview.ArrowRefreshHeader;
import com.jcodecraeer.xrecyclerview.XRecyclerView;
import com.zalberia.electricitynurse.R;
import com.zalberia.electricitynurse.bean.HotActMesBean;
import com.zalberia.electricitynurse.bean.ResultBean;
import com.zalberia.electricitynurse.bean.ResultPageBean;
import com.zalberia.electricitynurse.databinding.AdapterItem2Binding;
import com.zalberia.electricitynurse.databinding.FragmentRecycleViewBinding;
import com.zalberia.electricitynurse.http.ApiService;
import com.zalberia.electricitynurse.utils.ImageLoad;
import com.zalberia.electricitynurse.utils.UrlMapUtil;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Fragment3Pager1 extends BaseFragment<FragmentRecycleViewBinding> {

    BaseBindingAdapter<HotActMesBean, AdapterItem2Binding> mAdapter;
    /**
     * Starts as the adapter's backing list; after each successful response it is reassigned to
     * that page's items, which are then handed to addDatas.
     */
    List<HotActMesBean> mList;
    private boolean isRefresh = true;// 是否是刷新
    /**
     * totalNum starts at 1 and is replaced by the server total after each successful response;
     * pageNum holds the current page number.
     */
    private int totalNum = 1,pageNum = 1;// 总的数据量

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_recycle_view;
    }

    @Override
    protected void initView() {
        mList = new ArrayList<>();
        mAdapter = new BaseBindingAdapter<HotActMesBean, AdapterItem2Binding>(mActivity,R.layout.adapter_item2, mList) {
            @Override
            public void onBindViewHolder(final BaseBindingVH<AdapterItem2Binding> holder, int position) {
                holder.setIndex(position);
                final HotActMesBean bean = getDatas().get(position);
                // Keeps createTime up to its last space, so "a b" shows as "a"; createTime needs
                // at least one space, because a -1 index makes substring throw.
                String time = bean.getCreateTime().substring(0,bean.getCreateTime().lastIndexOf(" "));
                holder.getmBinding().date.setText(time);
                ImageLoad.getImgSaveCookie(holder.getmBinding().img,bean.getCoverImg(),mActivity);

                holder.getmBinding().total.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Opens the detail page for this item's id through the grandparent
                        // fragment, so this fragment must be nested two fragment levels deep.
                        mActivity.addFragment(getParentFragment().getParentFragment(),HotDetailFragment.newInstance("http://api.example/enanny/enanny/activity/get/"+bean.getId()));
                    }
                });
            }
        };
        dataBinding.recycle.setLayoutManager(new LinearLayoutManager(mActivity));
        dataBinding.recycle.setAdapter(mAdapter);

        ArrowRefreshHeader header = new ArrowRefreshHeader(mActivity);
        header.setArrowImageView(R.drawable.ic_refresh);
        dataBinding.recycle.setRefreshHeader(header);
        dataBinding.recycle.setLoadingListener(new XRecyclerView.LoadingListener() {
            @Override
            public void onRefresh() {
                isRefresh = true;
                // Hides the empty view while loading; loadDataComplete sets it again from the item
                // count.
                dataBinding.noData.setVisibility(View.GONE);
                getHotMes();
            }

            @Override
            public void onLoadMore() {
                isRefresh = false;
                dataBinding.noData.setVisibility(View.GONE);
                getHotMes();
            }
        });

        // The first load runs as a refresh because isRefresh starts true, so it requests page 1.
        getHotMes();
    }

    private void getHotMes(){
        if (isRefresh) {
            // A refresh always restarts from the first page and skips the end-of-data check.
            pageNum = 1;
        } else {
            pageNum += 1;
            // pageNum is raised before this check, so it still grows when nothing more is loaded;
            // no request is made once the list holds totalNum items.
            if (mAdapter.getDatas().size() >= totalNum) {
                ToastUtil.showShort(mActivity, "数据加载完毕！");
                loadDataComplete();
                return;
            }
        }
        Map<String, String> map = new LinkedHashMap<String, String>();
        map.put("page", String.valueOf(pageNum));
        // Asks for up to 1000 items per page, so most lists arrive in a single page.
        map.put("size", "1000");
        String params = UrlMapUtil.convert1(map);

        ApiService.getHttpService(2,false).getHotMes(params)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<ResultBean<ResultPageBean<HotActMesBean>>>() {
                    @Override
                    public void accept(ResultBean<ResultPageBean<HotActMesBean>> bean) throws Exception {
                        if(bean.isSuccess()){
                            // With a server total of 25 and 25 items already shown, the next
                            // load-more stops at the size check without making a request.
                            totalNum = bean.getData().getTotal();
                            mList = bean.getData().getData();
                            if (isRefresh) {
                                // Old items are cleared only on refresh; load-more appends the new
                                // page after them.
                                mAdapter.getDatas().clear();
                            }
                            mAdapter.addDatas(mList);
                        }
                        // Runs even when the success flag is false, so the spinners stop and the
                        // empty view is updated.
                        loadDataComplete();
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        // A failed request also ends the spinners; only the error message is
                        // logged.
                        loadDataComplete();
                        Log.d("e", String.valueOf(throwable.getMessage()));
                    }
                });
    }

    private void loadDataComplete() {
        // Both completions are called because this method does not know whether a refresh or a
        // load-more started the request.
        dataBinding.recycle.loadMoreComplete();
        dataBinding.recycle.refreshComplete();

        // A refresh that returns no items clears the list and shows the empty view.
        if (mAdapter.getDatas().size() == 0) {
            dataBinding.noData.setVisibility(View.VISIBLE);
        } else {
            dataBinding.noData.setVisibility(View.GONE);
        }

    }
}
