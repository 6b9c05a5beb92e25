package org.privevio.lib.api;

import java.util.Map;

import org.privevio.lib.bean.AddContentsBean;
import org.privevio.lib.bean.AppBaseBean;
import org.privevio.lib.bean.ChapterDelBean;
import org.privevio.lib.bean.ChapterDestroyBean;
import org.privevio.lib.bean.ChapterDestroysBean;
import org.privevio.lib.bean.ChapterDetailsBean;
import org.privevio.lib.bean.ChapterExistBean;
import org.privevio.lib.bean.ChapterLabelListsBean;
import org.privevio.lib.bean.ChapterMoveBean;
import org.privevio.lib.bean.ChapterRecoveryBean;
import org.privevio.lib.bean.ChapterRenameBean;
import org.privevio.lib.bean.ChapterSaveBean;
import org.privevio.lib.bean.ChapterSavesBean;
import org.privevio.lib.bean.ChapterSeeBean;
import org.privevio.lib.bean.ChaptersBean;
import org.privevio.lib.bean.CommonBean;
import org.privevio.lib.bean.ContentsListsBean;
import org.privevio.lib.bean.CreateChapterBean;
import org.privevio.lib.bean.CreateOrderBean;
import org.privevio.lib.bean.CreatesChapterBean;
import org.privevio.lib.bean.CustomerBean;
import org.privevio.lib.bean.DelContentsBean;
import org.privevio.lib.bean.EditChapterBean;
import org.privevio.lib.bean.ExportBean;
import org.privevio.lib.bean.LabelChaptersBean;
import org.privevio.lib.bean.LabelsBean;
import org.privevio.lib.bean.OrderPyBean;
import org.privevio.lib.bean.QiniuCommonBean;
import org.privevio.lib.bean.QiniuTokenBean;
import org.privevio.lib.bean.RecoveryBean;
import org.privevio.lib.bean.SaveContentsBean;
import org.privevio.lib.bean.UserChapterMsgsBean;
import org.privevio.lib.bean.UserLabelDelBean;
import org.privevio.lib.bean.UserLabelListsBean;
import org.privevio.lib.bean.UserLoginBean;
import org.privevio.lib.bean.UserSaveLabelsBean;
import org.privevio.lib.bean.UserSessionBean;
import org.privevio.lib.bean.UserVipInfoBean;
import org.privevio.lib.bean.VersionBean;
import org.privevio.lib.bean.VipsBean;
import org.privevio.lib.bean.WlBean;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FieldMap;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Query;
import retrofit2.http.QueryMap;

/**
 * API 接口统一
 */
public interface ApiAskService {


    //App 通用
    //获取App 版本
    @GET("app/version")
    Call<VersionBean> appVersion(@Query("tag") String tag);
    //创建七牛的上传Key
    @FormUrlEncoded
    @POST("v1/chapter/qiniu/key/add")
    Call<QiniuCommonBean> addQiniuKey(@FieldMap Map<String, String> params);
    //获取七牛的上传Token
    @GET("qiniu/cinfo")
    Call<QiniuTokenBean> qiniuToken(@QueryMap Map<String, String> params);
    //用户获得文件源码
    @GET("{fileName}") Call<WlBean> getFileHtml(@Path("fileName") String fileName,@Query("v") long version);
    //获取App baseUrl
    @GET("app/baseUrl") Call<AppBaseBean> appBaseUrl(@Query("page") String page);


    //用户通用
    //用户登录
    @FormUrlEncoded
    @POST("v1/user/{name}/login")
    Call<UserLoginBean> userLogin(@Path("name") String name, @FieldMap Map<String, String> params);
    //添加设备
    @FormUrlEncoded
    @POST("v1/user/start")
    Call<UserLoginBean> userStart(@FieldMap Map<String, String> params);

    //用户同步
    //用户绑定
    @FormUrlEncoded
    @POST("v1/user/binding") Call<CommonBean> userBinding(@FieldMap Map<String, String> params);
    //用户Session
    @FormUrlEncoded
    @POST("v1/user/session") Call<UserSessionBean> userSession(@FieldMap Map<String, String> params);
    //修改用户信息
    @FormUrlEncoded
    @POST("v1/user/edit/images") Call<CommonBean> editImages(@FieldMap Map<String,String> params);


    //标签基础
    //获取标签 （基础） 无参数
    @GET("v1/labels") Call<LabelsBean> labels();
    //会员基础数据 无参数
    @GET("v1/vips") Call<VipsBean> vipLists();


    //用户子列表
    //获取用户扩张列表 无参数
    @POST("v1/user/label/lists") Call<UserLabelListsBean> userLabels();
    //修改用户存储标签列表
    @FormUrlEncoded
    @POST("v1/user/label/save") Call<UserSaveLabelsBean> saveLabels(@FieldMap Map<String, String> params);
    //删除用户扩张列表
    @FormUrlEncoded
    @POST("v1/user/label/del") Call<UserLabelDelBean> delLabel(@Field("labelId") int labelId);
    //用户意见反馈
    @FormUrlEncoded
    @POST("v1/user/feedback") Call<CommonBean> userFeedback(@Field("description") String description,@Field("contactUs") String contactUs);
    //退出登录
    @POST("v1/user/quit") Call<CommonBean> userQuit();
    //用户获得文件夹列表
    @FormUrlEncoded
    @POST("v1/user/contents/lists")
    Call<ContentsListsBean> contentsLists(@Field("midden") int midden);
    //添加用户文件夹
    @FormUrlEncoded
    @POST("v1/user/contents/add") Call<AddContentsBean> addContents(@Field("name") String name);
    //删除用户文件夹
    @FormUrlEncoded
    @POST("v1/user/contents/del") Call<DelContentsBean> delContents(@Field("id") long id);
    //保存用户文件夹
    @FormUrlEncoded
    @POST("v1/user/contents/save") Call<SaveContentsBean> saveContents(@FieldMap Map<String, String> params);

    //文章标签
    //获得某篇文章的标签
    @FormUrlEncoded
    @POST("v1/chapter/label/lists")
    Call<ChapterLabelListsBean> chapterLabels(@Field("chapterId") long chapterId);
    //获得标签详情。
    @FormUrlEncoded
    @POST("v1/chapter/label/chapter/lists")
    Call<LabelChaptersBean> labelChapterLists(@FieldMap Map<String, String> params);
    //保存某篇文章的标签
    @FormUrlEncoded
    @POST("v1/chapter/label/save")
    Call<CommonBean> saveChapterLabel(@FieldMap Map<String, String> params);

    //非用户子列表
    //订单支付
    @GET("v1/order/pay")
    Call<OrderPyBean> orderPay(@QueryMap Map<String, String> params);

    //章节通用
    //删除章节
    @FormUrlEncoded
    @POST("v1/chapter/del")
    Call<ChapterDelBean> delChapter(@Field("id") long id);

    //创建章节
    @FormUrlEncoded
    @POST("v1/chapter/create")
    Call<CreateChapterBean> createChapter(@FieldMap Map<String, String> params);

    //批量获得章节
    @FormUrlEncoded
    @POST("v1/chapter/getChapters") Call<ChaptersBean> getChapters(@FieldMap Map<String,String> params);

    //获得回收站章节列表
    @FormUrlEncoded
    @POST("v1/chapter/destroys")
    Call<ChapterDestroysBean> destroyChapters(@FieldMap Map<String, String> params);

    //章节文件夹移动。
    @FormUrlEncoded
    @POST("v1/chapter/move")
    Call<ChapterMoveBean> moveChapter(@Field("id") long id,
                                      @Field("contentsId") long contentsId);

    //重命名
    @FormUrlEncoded
    @POST("v1/chapter/rename")
    Call<ChapterRenameBean> renameChapter(@FieldMap Map<String, String> params);

    //批量保存编辑后的章节
    @FormUrlEncoded
    @POST("v1/chapter/save/edits")
    Call<ChapterSavesBean> savesEditChapter(@FieldMap Map<String, String> params);


    //另存为。
    @FormUrlEncoded
    @POST("v1/chapter/creates") Call<CreatesChapterBean> createsChapter(@FieldMap Map<String, String> params);

    //编辑后获得章节

    @GET("v1/chapter/edit/details")
    Call<EditChapterBean> editChapter(@Query("id") long id);

    //保存编辑后的章节
    @FormUrlEncoded
    @POST("v1/chapter/save/edit")
    Call<ChapterSaveBean> saveEditChapter(@FieldMap Map<String, String> params);

    //永久删除回收站章节
    @FormUrlEncoded
    @POST("v1/chapter/destroy")
    Call<ChapterDestroyBean> destroyChapter(@Field("id") long id);

    //历史记录恢复==线上内容。
    @GET("v1/chapter/history/recovery")
    Call<RecoveryBean> recovery(@Query("chapterId") long id,
                                @Query("type") int type);
    //从回收站中恢复
    @FormUrlEncoded
    @POST("v1/chapter/recovery")
    Call<ChapterRecoveryBean> recoveryChapter(@Field("id") long id);

    //记录阅读次数
    @FormUrlEncoded
    @POST("v1/chapter/see")
    Call<ChapterSeeBean> seeChapter(@Field("id") long id,
                                    @Field("see") int see);

    //章节导出
    @GET("v1/chapter/export")
    Call<ExportBean> exportChapter(@Query("id") long id,
                                   @Query("type") String type);

    //分享文章成功回调。
    @GET("v1/chapter/share")
    Call<CommonBean> shareChapter(@Query("id") long id,
                                  @Query("type") int type);

    //章节存在状态
    @GET("v1/chapter/exist")
    Call<ChapterExistBean> existChapter(@Query("id") long id);

    //获得单个章节详情
    @GET("v1/chapter/details")
    Call<ChapterDetailsBean> detailsChapter(@Query("id") long id,
                                            @Query("source") String source);

    //订单
    //订单保存

    @FormUrlEncoded
    @POST("v1/order/create") Call<CreateOrderBean> createOrder(@FieldMap Map<String, String> params);

    //用户个人信息管理
    //用户个人信息消息通知
    @FormUrlEncoded
    @POST("v1/user/chapter/msgs") Call<UserChapterMsgsBean> msgChapterLists(@FieldMap Map<String, String> params);
    //用户点击已读消息
    @FormUrlEncoded
    @POST("v1/user/chapter/msg/read") Call<CommonBean> msgChpaterRead(@Field("id") int id);
    //用户获得会员信息
    @POST("v1/user/vip") Call<UserVipInfoBean> userVip();
    //用户客服信息
    @GET("v1/user/customer") Call<CustomerBean> customer();
}
