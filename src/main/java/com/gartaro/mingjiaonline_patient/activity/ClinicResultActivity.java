/*
 * Shows one cloud-consultation report, fetched by the task id passed in the launching intent.
 * processLogic starts the refresh spinner and submits a network call to a thread pool, handing it
 * the handler. The handler takes messages tagged with the three result codes, stops the spinner
 * and, on success, fills every section through loadDataToView. The summary pictures can be shown
 * in part or in full: summaryPics is the list the grid adapter reads, and the expand toggle and
 * the full-screen photo viewer both act on that same list.
 */
package com.gartaro.mingjiaonline_patient.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.support.v4.widget.NestedScrollView;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.gartaro.mingjiaonline_patient.Adapter.ImageAdapter;
import com.gartaro.mingjiaonline_patient.R;
import com.gartaro.mingjiaonline_patient.db.bean.ClinicResult;
import com.gartaro.mingjiaonline_patient.decoration.GridItemDecoration;
import com.gartaro.mingjiaonline_patient.net.NetTool;
import com.gartaro.mingjiaonline_patient.util.CommonUtils;
import com.gartaro.mingjiaonline_patient.util.ThreadPoolManager;

import java.util.ArrayList;
import java.util.List;

/**
 * 云诊结果界面
 */
public class ClinicResultActivity extends BaseActivity implements View.OnClickListener, ImageAdapter.OnItemClickListener {

    /**
     * Message codes that the handler's switch accepts; any other what value only stops and
     * disables the refresh spinner.
     */
    public static final int OBTAIN_VIEW_REPORT_SUCCESS = 1;
    public static final int OBTAIN_VIEW_REPORT_FAIL = 2;
    public static final int Exception = 53;
    private TextView title;
    private TextView subTitle;
    private SwipeRefreshLayout srl;
    private NestedScrollView nsv;

    private TextView clinicResult;
    private TextView conclusionDoctor;
    private TextView conclusionDate;

    private TextView clinicLevel;
    private TextView idNumber;
    private TextView patientName;
    private TextView patientGender;
    private TextView patientAge;
    private TextView responseDoctorDepartment;
    private TextView responseDoctorName;
    private TextView doctorHospital;

    private LinearLayout expertContainer;
    private TextView expert;

    private TextView orderNumber;
    private TextView finishDate;

    private LinearLayout summaryContainer;
    private TextView summaryDoctorName;
    private TextView summaryText;
    private RecyclerView summaryPic;
    private ImageAdapter summaryPicAdapter;
    private LinearLayout expandContainer;
    private TextView expandText;
    private ImageView expandImage;

    private Context mContext;
    /**
     * Kept so that showToast can cancel the toast still on screen before it shows a new one.
     */
    private Toast mToast;
    /**
     * Report from the last success message; the click handlers read it after loadDataToView has
     * run.
     */
    private ClinicResult bean;
    /**
     * False while only the first part of the pictures is listed; the expand row flips it.
     */
    private boolean isExpand;
    /**
     * The one list the grid adapter and the photo viewer both read, so any edit here followed by
     * notifyDataSetChanged changes what the grid shows.
     */
    private List<String> summaryPics;


    @Override
    protected void loadViewLayout() {
        setContentView(R.layout.activity_clinic_result);
    }

    @Override
    protected void findViewById() {
        // Stored so the anonymous handler and the background task can reach this activity as a
        // Context.
        mContext = this;
        title = (TextView) findViewById(R.id.tv_result_title);
        subTitle = (TextView) findViewById(R.id.tv_sub_title);
        srl = (SwipeRefreshLayout) findViewById(R.id.srl);
        srl.setColorSchemeColors(Color.parseColor("#027D85"));
        nsv = (NestedScrollView) findViewById(R.id.nsv);

        //问诊结果
        clinicResult = (TextView) findViewById(R.id.tv_clinic_result);
        conclusionDoctor = (TextView) findViewById(R.id.tv_conclusion_doctor);
        conclusionDate = (TextView) findViewById(R.id.tv_conclusion_date);

        //问诊详情
        clinicLevel = (TextView) findViewById(R.id.tv_clinic_level);
        idNumber = (TextView) findViewById(R.id.tv_id_number);
        patientName = (TextView) findViewById(R.id.tv_patient_name);
        patientGender = (TextView) findViewById(R.id.tv_patient_gender);
        patientAge = (TextView) findViewById(R.id.tv_patient_age);
        responseDoctorDepartment = (TextView) findViewById(R.id.tv_response_doctor_department);
        responseDoctorName = (TextView) findViewById(R.id.tv_response_doctor_name);
        doctorHospital = (TextView) findViewById(R.id.tv_doctor_hospital);

        expert = (TextView) findViewById(R.id.tv_clinic_expert);
        expertContainer = (LinearLayout) findViewById(R.id.ll_expert_container);

        orderNumber = (TextView) findViewById(R.id.tv_order_number);
        finishDate = (TextView) findViewById(R.id.tv_finish_date);

        //问诊记录
        summaryContainer = (LinearLayout) findViewById(R.id.ll_summary_container);
        summaryDoctorName = (TextView) findViewById(R.id.tv_summary_doctor_name);
        summaryText = (TextView) findViewById(R.id.tv_summary_text);
        summaryPic = (RecyclerView) findViewById(R.id.rv_summary_pic);

        //展开
        expandContainer = (LinearLayout) findViewById(R.id.ll_expand_container);
        expandText = (TextView) findViewById(R.id.tv_expand_text);
        expandImage = (ImageView) findViewById(R.id.iv_expand_image);
    }

    @Override
    protected void setListener() {
        findViewById(R.id.ll_back).setOnClickListener(this);
        expandContainer.setOnClickListener(this);
    }

    @Override
    protected void processLogic() {
        // The id comes from the launching intent; nothing here checks it for null before the
        // request is made.
        String taskId = getIntent().getStringExtra("taskid");
        // Queued on the view's message queue so the spinner is turned on once the layout has been
        // attached, not while it is still being built.
        srl.post(new Runnable() {
            @Override
            public void run() {
                srl.setRefreshing(true);
            }
        });
        obtainCloudResult(taskId);
    }

    /**
     * Each result message first stops the spinner and disables swipe, so the user cannot pull to
     * retry after a failure.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            srl.setRefreshing(false);
            srl.setEnabled(false);
            switch (msg.what) {
                case Exception:
                    // Uses its own toast instead of showToast, so an earlier mToast is not
                    // cancelled here.
                    Toast.makeText(mContext, "服务器数据异常", Toast.LENGTH_SHORT).show();
                    break;
                case OBTAIN_VIEW_REPORT_SUCCESS:
                    // A success message may still carry a null report; that case only shows a
                    // no-data toast and leaves the scroll view as it was.
                    bean = (ClinicResult) msg.obj;
                    if (bean != null) {
                        nsv.setVisibility(View.VISIBLE);
                        loadDataToView();
                    } else
                        showToast("暂无数据");
                    break;

                case OBTAIN_VIEW_REPORT_FAIL:
                    // On failure the message object is expected to be the error text.
                    showToast((String) msg.obj);
                    break;

            }
        }
    };

    private void loadDataToView() {

        //订单主要信息
        switch (bean.getClinicLevel()) {
            case "1":
                title.setText("会诊详情");
                subTitle.setText("院内会诊报告");
                clinicLevel.setText("院内会诊");
                break;
            case "2":
                title.setText("互助详情");
                subTitle.setText("协同问诊报告");
                clinicLevel.setText("协同问诊");
                break;
            default:
                title.setText("问诊详情");
                subTitle.setText("专家问诊报告");
                clinicLevel.setText("专家问诊");
                break;
        }
        clinicResult.setText(bean.getClinicResult());
        conclusionDoctor.setText(bean.getConclusionDoctorName());
        conclusionDate.setText(bean.getConclusionDate());

        idNumber.setText(bean.getIdNumber());
        patientName.setText(bean.getPatientName());
        patientGender.setText(bean.getGender());
        patientAge.setText(bean.getAge());
        responseDoctorDepartment.setText(bean.getResponseDoctorDepartment());
        responseDoctorName.setText(bean.getResponseDoctorName());
        doctorHospital.setText(bean.getResponseDoctorHospital());
        // The expert row stays in its layout state unless the report has an expert.
        if (bean.hasExpert()) {
            expertContainer.setVisibility(View.VISIBLE);
            expert.setText(bean.getClinicExpert());
        }

        orderNumber.setText(bean.getOrderNumb());
        finishDate.setText(bean.getFinishDate());

        //加载总结图片，并处理展开收起
        summaryDoctorName.setText(bean.getSummaryDoctor());
        // Builds a fresh list from the full picture list, then drops the rest pictures when the
        // report can be expanded. For example, with 6 URLs of which 2 are rest pictures, the grid
        // starts with 4, one full row of 4 columns. removeAll drops every equal entry, so a URL
        // that is listed twice and is also a rest picture disappears completely.
        if (bean.hasSummaryPic()) {
            summaryPics = new ArrayList<>();
            summaryPics.addAll(bean.getSummaryPic());
            if (bean.isCanExpand()) {
                summaryPics.removeAll(bean.getRestPic());
            }
            // Nested scrolling is turned off so the grid scrolls with the outer scroll view
            // instead of on its own.
            summaryPic.setNestedScrollingEnabled(false);
            summaryPicAdapter = new ImageAdapter(summaryPics, this);
            summaryPic.setLayoutManager(new GridLayoutManager(this, 4));
            summaryPic.addItemDecoration(new GridItemDecoration(this));
            summaryPic.setAdapter(summaryPicAdapter);
            // Queued so it runs after the current pass and puts the scroll view back at the top
            // once the grid has been added.
            nsv.post(new Runnable() {
                @Override
                public void run() {
                    nsv.scrollTo(0, 0);
                }
            });
        }

        //不同情况的view的摆放
        if (bean.hasSummaryText() && bean.hasSummaryPic()) {//同时存在图片和文本
            summaryText.setVisibility(View.VISIBLE);
            summaryText.setText(bean.getSummaryText());

            summaryPic.setVisibility(View.VISIBLE);
            // The expand row is shown only when there are hidden pictures; without it, a 17dp
            // bottom margin takes the row's place below the grid.
            if (bean.isCanExpand()) {
                expandContainer.setVisibility(View.VISIBLE);
            } else {
                ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) summaryPic.getLayoutParams();
                params.bottomMargin = CommonUtils.dip2px(this, 17);
                summaryPic.setLayoutParams(params);
            }
        } else if (bean.hasSummaryPic()) {//只有图片
            summaryPic.setVisibility(View.VISIBLE);
            ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) summaryPic.getLayoutParams();
            // With no text above it, the grid gets a 32dp top margin.
            params.topMargin = CommonUtils.dip2px(this, 32);
            summaryPic.setLayoutParams(params);
            if (bean.isCanExpand()) {
                expandContainer.setVisibility(View.VISIBLE);
            } else {
                params.bottomMargin = CommonUtils.dip2px(this, 17);
            }
        } else if (bean.hasSummaryText()) {//只有文字
            // With text only, no grid or expand row is shown.
            summaryText.setVisibility(View.VISIBLE);
            summaryText.setGravity(Gravity.CENTER_VERTICAL);
            summaryText.setText(bean.getSummaryText());
        } else               //都不存在，隐藏总结区域
            summaryContainer.setVisibility(View.GONE);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ll_back:
                onBackPressed();
                break;
            // This row is only visible when pictures exist and can be expanded, so summaryPics has
            // been built by this point. Expanding appends the rest pictures to the end, for
            // example 4 back to 6 items; collapsing removes them again.
            case R.id.ll_expand_container:
                if (isExpand) {
                    isExpand = false;
                    summaryPics.removeAll(bean.getRestPic());
                    expandText.setText("展开");
                    expandImage.setImageResource(R.drawable.expand);
                } else {
                    isExpand = true;
                    summaryPics.addAll(bean.getRestPic());
                    expandText.setText("折叠");
                    expandImage.setImageResource(R.drawable.collapsable);
                }
                // The adapter holds the same list object, so notifying it is enough for the grid
                // to redraw with the changed size.
                summaryPicAdapter.notifyDataSetChanged();
                break;
        }
    }

    private void obtainCloudResult(final String taskId) {
        // The request runs off the main thread; results come back only through the handler's
        // messages.
        ThreadPoolManager.getInstance().addTask(new Runnable() {
            @Override
            public void run() {
                NetTool.getInstance().viewReport(taskId, handler, mContext);
            }
        });
    }

    private void showToast(String content) {
        if (mToast != null)
            mToast.cancel();
        mToast = Toast.makeText(this, content, Toast.LENGTH_SHORT);
        mToast.show();
    }

    @Override
    public void onItemClick(View v, int position) {
        Intent intent = new Intent();
        // Tells the viewer the strings are network URLs.
        intent.putExtra("from", "net");
        // Copies only the pictures currently in the list, so while the grid is collapsed the
        // viewer gets just the visible ones, and position indexes into that same array.
        String[] urlArray = new String[summaryPics.size()];
        for (int i = 0; i < summaryPics.size(); i++)
            urlArray[i] = summaryPics.get(i);
        intent.putExtra("image_urls", urlArray);
        intent.putExtra("image_index", position);
        intent.setClass(this, PhotoViewActivity.class);
        startActivity(intent);
    }
}
