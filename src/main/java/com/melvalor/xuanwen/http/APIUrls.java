package com.melvalor.xuanwen.http;

/**
 * 服务端接口地址
 */
public class APIUrls
{
	/**
	 * 当前请求接口URL
	 */
	public static final String URL_MAIN = "https://iapi.service.example";

	/**
	 * 接口域名
	 */
	public static final String URL_DOMAIN = "iapi.service.example";

	/**
	 * URL地址
	 */
	public static final String URL_API = "http://" + URL_DOMAIN + "/iapi/";

	/**
	 * 登录接口
	 */
	public static final String	URL_LOGIN				 		  = URL_MAIN + "/iapi/user/login/";

	/**
	 * 获取天气
	 */
	public static final String	URL_GET_WEATHER				 		  = "http://m.weather.com.cn/data/%s.html";
	
	/**
	 * 修改密码
	 */
	public static final String	URL_CHANGE_PWD				 		  = URL_MAIN + "/iapi/user/password/change/";
	
	/**
	 * 忘记密码
	 */
	public static final String	URL_FORGET_PWD				 		  = URL_MAIN + "/iapi/user/forget/password/";

	/**
	 * 发送短信验证码
	 */
	public static final String URL_SMSCODE = URL_MAIN + "/iapi/misc/smscode/";

	/**
	 * 手机注册
	 */
	public static final String	URL_REG						   = URL_MAIN + "/iapi/user/register/";

	/**
	 * 自适应注册
	 */
	public static final String	URL_REG_AUTO					   = URL_MAIN + "/iapi/user/register/auto/";

	/**
	 * 绑定手机接口
	 */
	public static final String	URL_BIND_PHONE				 		  = URL_MAIN + "/iapi/user/bindphone/";


	/**
	 * 取消订阅
	 */
	public static final String	URL_DELETE_PUB				 		  = URL_MAIN + "/iapi/app/publication/%s/";

	/**
	 * 获取新鲜资讯
	 */
	public static final String	URL_GET_PUBS					  	  = URL_MAIN + "/iapi/app/%s/publication/%s/%s/%s/";

	/**
	 * 获取单个最新期刊
	 */
	public static final String	URL_GET_PUB					  	      = URL_MAIN + "/iapi/app/publication/%s/";

	/**
	 * 推送资讯的最低更新时间
	 */
	public static final String	URL_GET_PUSH					  	  = URL_MAIN + "/iapi/app/publication/push/%s/%s/";

	/**
	 * 期刊的历史阅读记录
	 */
	public static final String	URL_GET_PUB_RECORD				  	  = URL_MAIN + "/iapi/app/publication/%s/record/";

	/**
	 * 提交读取资讯的记录
	 */
	public static final String	URL_POST_PUB_CLICK				  	  = URL_MAIN + "/iapi/app/publication/click/";

	/**
	 * 提交读取叶子的记录
	 */
	public static final String	URL_POST_LEAF_CLICK				  	  = URL_MAIN + "/iapi/app/limb/leaf/click/";

	/**
	 * 获取叶子资讯
	 */
	public static final String	URL_GET_LEAF_TOP				  	  = URL_MAIN + "/iapi/app/limb/leaf/%s/top/";

	/**
	 * 获取应用渠道数据
	 */
	public static final String	URL_GET_APP_CHANNEL_DATA				  	  = URL_MAIN + "/iapi/app/";

	/**
	 * 获取当前的渠道列表
	 */
	public static final String	URL_GET_CHANNEL				  	  = URL_MAIN + "/iapi/app/";

	/**
	 * 上传富媒体
	 */
	public static final String	URL_UPLOAD_FILES                      = URL_API + "media/";

	/**
	 * 获取自己的头像信息
	 */
	public static final String	URL_GET_MY_HEAD					  	  = URL_API + "user/head/";

	/**
	 * 获取自己的个人档案
	 */
	public static final String	URL_GET_USER_PROFILE				  	  = URL_API + "ee/user/profile/";

	/**
	 * 修改自己的个人档案
	 */
	public static final String	URL_UPDATE_USER_PROFILE				  	  = URL_API + "ee/user/profile/";

	/**
	 * 修改用户签名
	 */
	public static final String	URL_UPDATE_USER_SIGN				  	  = URL_API + "user/sign/";

	/**
	 * 获取消息盒子积累数量
	 */
	public static final String	URL_GET_MESSAGEBOX_COUNT              = URL_API + "messagebox/";

	/**
	 * 获取消息盒子列表
	 */
	public static final String	URL_GET_MESSAGEBOX_LIST               = URL_API + "messagebox/list/";

	/**
	 * 获取自己的心情
	 */
	public static final String	URL_GET_MOOD                          = URL_API + "user/mood/";

	/**
	 * 获取其他用户的头像信息
	 */
	public static final String	URL_GET_YOUR_HEAD					  	  = URL_API + "user/head/u/%s/";

	/**
	 * 获取系统用户头像专用
	 */
	public static final String	URL_GET_ALL_SYSHEAD					  	  = URL_API + "user/head/sys/";

	/**
	 * 获取客户端更新信息
	 */
	public static final String	URL_GET_UPDATE_INFO           = "http://iapi.service.example/iapi/client/update/app/?platform=android";

	/**
	 * 提交崩溃信息
	 */
	public static final String	URL_POST_CRASH_INFO           = "http://iapi.service.example/iapi/client/crash/?platform=android";

	/**
	 * 获取分类资讯最低时间戳
	 */
	public static final String	URL_GET_UTIME					  	  = URL_MAIN + "/iapi/article/";

	/**
	 * 获取所有联系人
	 */
	public static final String	URL_GET_ALLCONTACT					      = URL_MAIN + "/iapi/contact/";

	/**
	 * 获取单个联系人
	 */
	public static final String	URL_GET_CONTACT_ONE					      = URL_MAIN + "/iapi/contact/%s/";

	/**
	 * 获取所有联系人分组
	 */
	public static final String	URL_GET_CONTACTGROUP					  = URL_MAIN + "/iapi/contact/group/";

	/**
	 * 获取某个联系人分组
	 */
	public static final String	URL_GET_CONTACTGROUP_ONE	  = URL_MAIN + "/iapi/contact/group/%s/";

	/**
	 * 新建某个联系人
	 */
	public static final String	URL_CREATE_CONTACT	       	  = URL_MAIN + "/iapi/contact/";

	/**
	 * 新建某个联系人分组
	 */
	public static final String	URL_CREATE_CONTACTGROUP	  = URL_MAIN + "/iapi/contact/group/";

	/**
	 * 删除某个联系人
	 */
	public static final String	URL_DELETE_CONTACT					      = URL_MAIN + "/iapi/contact/%s/";

	/**
	 * 删除某个联系人分组
	 */
	public static final String	URL_DELETE_CONTACTGROUP	      = URL_MAIN + "/iapi/contact/group/%s/";

	/**
	 * 更新某个联系人分组
	 */
	public static final String	URL_UPDATE_CONTACTGROUP	   = URL_MAIN + "/iapi/contact/group/%s/";

	/**
	 * 更新某个联系人
	 */
	public static final String	URL_UPDATE_CONTACT					      = URL_MAIN + "/iapi/contact/%s/";

	/**
		 * 获取所有文章
		 */
		public static final String	URL_GET_ALLARTICLE					      = URL_MAIN + "/iapi/article/";

		/**
		 * 分类获取文章
		 */
		public static final String	URL_GET_ARTICLE						      = URL_MAIN + "/iapi/article/";

		/**
		 * 删除文章
		 */
		public static final String	URL_DELETE_ARTICLE					      = URL_MAIN + "/iapi/article/";

		/**
		 * 移动文章
		 */
		public static final String	URL_MOVE_ARTICLE							  = URL_MAIN + "/iapi/article/";

		/**
		 * 获取所有文章评论
		 */
		public static final String	URL_GET_COMMENT							       = URL_MAIN + "/iapi/article/%s/comment/";
		
		/**
		 * 获取一条评论
		 */
		public static final String	URL_GET_COMMENT_ONE							       = URL_MAIN + "/iapi/article/comment/%s/";
		
		/**
		 * 更新评论有关富媒体
		 */
		public static final String	URL_UPDATE_COMMENT_RESOURCE                = URL_MAIN + "/iapi/article/comment/%s/resource/";
		/**
		 * 发表对应文章的评论
		 */
		public static final String	URL_POST_COMMENT					      = URL_MAIN + "/iapi/article/%s/comment/";
               /**
                * 创建一条评论
                */
               public static final String  URL_CREATE_ARTICLE_COMMENT                   = URL_MAIN + "/iapi/article/";
                /**
                 * A fixed path with no %s, unlike URL_UPDATE_COMMENT_RESOURCE above, which takes a
                 * comment id. If it is passed through String.format with arguments, the string
                 * stays unchanged because format ignores extra arguments.
                 */
                public static final String  URL_ADD_COMMENT_RESOURCE                =  URL_MAIN + "/iapi/article/comment/resource/";
		
		/**
		 * 更新文章中有关富媒体
		 */
		public static final String	URL_UPDATE_ARTICLE_RESOURCE                = URL_MAIN + "/iapi/article/%s/%s/";
               /**
                * 添加文章的有关富媒体
                */
               public static final String  URL_ADD_ARTICLE_RESOURCE                = URL_MAIN + "/iapi/article/%s/";
		/**
		 * 喜欢一篇文章
		 */
		public static final String	URL_LIKE_ARTICLE							  = URL_MAIN + "/iapi/article/%s/like/";

		/**
		 * 从新鲜资讯保存到文章中
		 */
		public static final String	URL_SAVE_PUB_TO_ARTICLE						  = URL_MAIN + "/iapi/share/%s/article/by_publication/";

		/**
		 * 创建分享渠道
		 */
		public static final String	URL_CREATE_SHARE						      = URL_MAIN + "/iapi/article/%s/share/";

		/**
		 * 创建转载渠道 前提有原创文章
		 */
		public static final String	URL_CREATE_RESHARE					      = URL_MAIN + "/iapi/article/reshare/%s/";

		/**
		 * 获取创建的渠道
		 */
		public static final String	URL_GET_ALLSHARE					          = URL_MAIN + "/iapi/article/share/";

		/**
		 * 获取分享渠道文章信息
		 */
		public static final String	URL_GET_SHARE						          = URL_MAIN + "/iapi/article/share/";

		/**
		 * 删除分享渠道
		 */
		public static final String	URL_DELETE_SHARE						      = URL_MAIN + "/iapi/article/share/%s/";

		/**
		 * 从一般分享渠道中生成文章
		 */
		public static final String	URL_SAVE_SHARE_TO_ARTICLE					  = URL_MAIN + "/iapi/share/%s/article/";
		
		/**
		 * 获取分享渠道浏览詳細
		 */
		public static final String	URL_GET_SHARE_RECORDS					  = URL_MAIN + "/iapi/article/";

		/***
		 * 上传文章缩略图
		 */
		public static final String URL_UPLOAD_ARTICLE_THUMBNAIL                                = URL_API + "article/thumbnail/";
		
		/**
		 * 新建文章分组
		 */
		public static final String	URL_CREATE_ARTICLEGROUP					  = URL_MAIN + "/iapi/article/group/";

		/**
			 * 获取所有文章分组&排序
			 */
			public static final String	URL_GET_ARTICLEGROUP					= URL_MAIN + "/iapi/article/group/";

		        /**
		   		 * 修改某一组文章
		   		 */
		          public static final String URL_UPDATE_ARTICLEGROUP                           = URL_MAIN + "/iapi/article/group/";

		   		/**
		    	 * 删除文章分组
		    	 */
		    	public static final String	URL_DELETE_ARTICLEGROUP				  = URL_MAIN + "/iapi/article/group/";
		  
		/**
		 * 获取网页应用
		 */
		public static final String	URL_GET_WEB_APP				  	 		 		= URL_API + "web/app/";
		/**
		 * URL_API plus "web/app/optype/", a sub-path of URL_GET_WEB_APP. Like every URL_API entry
		 * it goes over plain http to URL_DOMAIN, not over the https base of URL_MAIN.
		 */
		public static final String	URL_GET_WEB_APP_TYPE				  	 		= URL_API + "web/app/optype/";

		/******************************** 支付接口 ********************************************************/
		/**
		 * 支付前获取手机号
		 */
		public static final String	FEE_URL_GET_PHONE				 		  = URL_API + "fee/userphone/";
		/**
		 * 支付鉴权
		 */
		public static final String	FEE_URL_FEE_AUTH				 		  = URL_API + "fee/auth/";
		/**
		 * 支付下单
		 */
		public static final String	FEE_URL_FEE_ORDER				 		  = URL_API + "fee/order/";

		/**
		 * 获取当前域名信息
		 */
		public static final String	URL_GET_MISC_DOMAIN				  	 		 		= URL_API + "misc/domain/";

}
