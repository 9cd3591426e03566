/*
 * Holds the fixed UI text for two languages, built once when the class loads. The outer map goes
 * from a language code ("zh" or "en") to an inner map from message key to display text. Both
 * levels are wrapped read-only, so lookups through instance cannot change them. Every key in the
 * English table also appears in the Chinese one. The English table leaves out most keys that are
 * already English words or phrases, such as "Login", "Home" or "Send".
 */
package nxt.http;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class LangMap {
	/**
	 * Raw Map from language code to that language's read-only table. Values come out as Object and
	 * must be cast to Map before a key can be looked up. An unknown language code and a key absent
	 * from a table both give null from get.
	 */
	public static final Map instance;
	
	static {
		// Outer table keyed by language code. It stays local, so only the read-only view assigned
		// at the end escapes.
		Map map = new HashMap();
		
		// Chinese table, the fuller of the two: each key put into the English table below is also
		// put here.
		Map langs = new HashMap();
		langs.put("Login", "登录");
		langs.put("enter.account", "请输入您的ARDOR帐号或者昵称");
		langs.put("invalid.account.id", "错误的ARDOR帐号");
		langs.put("invalid.nickname", "不存在该昵称，或者昵称未发布");
		langs.put("Enter", "进入");
		langs.put("my.home", "我的首页");
		langs.put("Mine", "我的");
		langs.put("Home", "首页");
		langs.put("Find", "发现");
		
		langs.put("Discover", "发现");
		langs.put("Logout", "退出");
		langs.put("Add follow", "加关注");
		langs.put("Cancel follow", "取消关注");
		langs.put("Followers", "粉丝");
		langs.put("Following", "关注");
		langs.put("Retweet", "转发");
		langs.put("Search", "搜索"); 
		langs.put("Comments", "评论");
		langs.put("Comment", "评论");
		langs.put("Tweet", "微博");
		langs.put("Twitter", "微博");
		
		
		langs.put("enter.passphrase", "请输入密钥");
		langs.put("login.comment", "请确保已开启ARDOR客户端，建议FreeBird使用一个单独的小额帐号.");
		langs.put("login.pls", "请先登录");
		langs.put("to.login", "尚未登录,正转至登录页面...");
		langs.put("Supported", "您已经点过赞了");
		langs.put("publish.actions", "发布到 ARDOR 网络");
		langs.put("no.pending.messages", "没有需要发布的消息");
		langs.put("pending.messages", "您有如下消息需要发布:");
		langs.put("Forward", "转发");
		langs.put("Support", "赞");
		
		
		langs.put("Settings", "设置");
		langs.put("you.need.about", "您大约需要:");
		langs.put("to.publish", "以发布您的消息到 ARDOR 网络");
		langs.put("account.balance", "现在您的帐户余额为:");
		langs.put("enter.passphrase.to.publish", "您可以返回准备更多消息以节省费用。立刻发布请输入帐户密钥");
		langs.put("Publish", "发布");
		
		langs.put("Published", "已发布至全网，写入区块后生效(约1分钟)");
		langs.put("account.balance.low", "您的帐户余额太低无法发布");
		langs.put("nxt.api.error", "连接 ARDOR 客户端接口报错:");
		langs.put("Back", "返回");
		langs.put("also.forward", "同时转发到微博");
		langs.put("also.comment", "同时发布为评论");
		langs.put("account.settings", "帐号设置");
		langs.put("Nickname", "昵称");
		langs.put("Description", "描述");
		langs.put("Submit", "提交");
		langs.put("valid.nick.pls", "请填写合法的昵称");
		langs.put("txt.length.exceed", "文本过长，超出255字");
		langs.put("Link", "链接");
		
		langs.put("nick.used", "该昵称已被其它帐号使用");
		langs.put("Undo", "撤销最近一次操作");
		langs.put("using.testnet", "您目前使用的是ARDOR测试网");
		langs.put("asset.id", "资产编号");
		langs.put("query.note", "请输入关键词,作者昵称或ARDOR帐号");
		langs.put("nofollows", "没有找到内容,可能您还没有关注他人的微博");
		langs.put("no.permission", "无权限");
		langs.put("txt.not.empty", "文本不能为空");
		langs.put("wrong.passphrase", "密钥与当前账号不符!");
		langs.put("followed.localhost", "您已在本地关注成功.发布至全网请按以下操作:");
		langs.put("canceled.localhost", "您已在本地取消关注.发布至全网请按以下操作:");
		
		langs.put("Send", "发送");
		langs.put("To", "给");
		langs.put("Fee", "费用");
		langs.put("Passphrase", "帐户密钥");
		langs.put("1.or.more.fbc.if.you.like", "1FBC 或者更多");
		langs.put("Tip", "打赏");
		langs.put("Amount", "金额");
		
		langs.put("no.extra.fee", "无额外费用");
		langs.put("send.message", "发送消息");
		
		langs.put("pm.outbox", "消息 - 发件箱");
		langs.put("pm.inbox", "消息 - 收件箱");
		langs.put("no.messages", "没有消息");
		langs.put("Inbox", "收件箱");
		langs.put("Outbox", "发件箱");
		langs.put("Reply", "回复");
		langs.put("Message", "消息");
		
		langs.put("decrypt.messages", "解密私人消息");
		langs.put("enter.pass.to.decrypt", "输入密钥查看私人消息");
		langs.put("passphrase.comment", "注意：如果您的消息很多，解密消息会耗费较多时间");
		// The value carries an HTML link to the passphrase page, so it has to reach the page as
		// markup. Escaped output would show the tag text instead of a link; the English entry has
		// the same shape.
		langs.put("encrypted.decrypt.link", "加密消息, <a href='do?req=passphrase&r=1'>点击解密</a>");
		langs.put("Decrypt", "解密");
		
		langs.put("Bookmarklet", "收藏夹按钮");
		langs.put("bookmarklet.note", "使用收藏夹按钮可以评论（或分享）任何网页到 FreeBird，只需将按钮工具添加到浏览器收藏夹：");
		langs.put("Internet Explorer", "IE 浏览器");
		// The text is split across two literals only for line length; the compiler joins them into
		// one constant string.
		langs.put("ie.note", "在以下链接上"
				+ "分别点击鼠标右键, 在右键菜单中选择\"添加到收藏夹\";");
		langs.put("comment.to.freebird", "评论到 FreeBird");
		langs.put("share.to.freebird", "分享到 FreeBird");
		
		langs.put("Firefox", "Firefox 浏览器");
		langs.put("ff.note", "在以下链接上"
				+ "分别点击鼠标右键, 在右键菜单中选择\"将此链接加为书签\";");
		langs.put("other.browser", "其他浏览器");
		langs.put("add.bookmark", "添加书签");
		langs.put("bookmark.name", "名称");
		langs.put("bookmark.addr", "网址");
		langs.put("Tools", "工具");
		
		langs.put("settings.note", "注意：本次提交即为修改 ARDOR 帐号名称及描述 ");
		langs.put("api.not.ok", "正在连接数据接口，请确保 ARDOR客户端(来自 https://ardorplatform.org/ ) 正在运行");
		// Stored as a read-only view, so a caller holding this table gets
		// UnsupportedOperationException on put or remove.
		map.put("zh", Collections.unmodifiableMap(langs));
		
		// A fresh HashMap is required here. Collections.unmodifiableMap wraps langs without
		// copying it, so reusing the old map would let the English puts overwrite the Chinese
		// entries through the view stored under "zh".
		langs = new HashMap();
		// English table. Keys missing here, such as "Login" or "Send", have no "en" entry at all,
		// so looking them up in this table returns null.
		langs.put("enter.account", "Enter your ARDOR account or nickname");
		langs.put("invalid.account.id", "Invalid ARDOR account");
		langs.put("invalid.nickname", "Nickname not exist or unpublished");
		langs.put("my.home", "My homepage");
		
		langs.put("enter.passphrase", "Enter passphrase pls");
		langs.put("login.comment", "Be sure to run ARDOR client firstly. An individual small balance account is recommended for FreeBird.");
		langs.put("login.pls", "Login pls");
		langs.put("to.login", "Not loged in, going to login page...");
		// "Support" is an English key but is still listed, because its English display, "Like",
		// differs from the key.
		langs.put("Support", "Like");
		langs.put("Supported", "Already liked");
		
		langs.put("publish.actions", "Publish to ARDOR network");
		langs.put("no.pending.messages", "No pending messages");
		langs.put("pending.messages", "Pending messages:");
		langs.put("you.need.about", "You need about:");
		langs.put("to.publish", "to publish your messages to ARDOR network.");
		langs.put("Published", "Published. Confirmed by blocks in about 1 minute.");
		langs.put("account.balance", "Now your account balance :");
		langs.put("enter.passphrase.to.publish", "You can go back to prepare more messages to save fees, or input account passphrase to publish now");
		langs.put("account.balance.low", "Your balance is too low to publish。");
		langs.put("nxt.api.error", "Connect to ardor api error:");
		langs.put("also.forward", "Also forward");
		langs.put("also.comment", "Also comment");
		langs.put("account.settings", "Account settings");
		langs.put("valid.nick.pls", "Input valid nickname pls");
		langs.put("txt.length.exceed", "Text length must not exceed 255");
		langs.put("nick.used", "This nickname is already used by others");
		langs.put("using.testnet", "You are connecting to the TestNet");
		langs.put("asset.id", "asset ID");
		langs.put("query.note", "keyword, nickname or ARDOR account");
		langs.put("nofollows", "Not found tweets, maybe you don't follow any account.");
		langs.put("no.permission", "No permission");
		langs.put("txt.not.empty", "Text shouldn't be empty");
		langs.put("wrong.passphrase", "incorrect secretPhrase for current account!");
		langs.put("followed.localhost", "Follow added in localhost. To broadcast:");
		langs.put("canceled.localhost", "Follow canceled in localhost. To broadcast:");
		langs.put("1.or.more.fbc.if.you.like", "1 FBC or more as you like");
		langs.put("no.extra.fee", "No extra fee");
		langs.put("send.message", "Send message");
		
		langs.put("pm.outbox", "Sent messages");
		langs.put("pm.inbox", "Received messages");
		langs.put("no.messages", "No messages");
		langs.put("enter.pass.to.decrypt", "Enter passphrase to read private messages");
		langs.put("passphrase.comment", "Note: It will take some time to decrypt if you have many messages.");
		langs.put("decrypt.messages", "Decrypt private messages");
		langs.put("encrypted.decrypt.link", "Encrypted message, <a href='do?req=passphrase&r=1'>decrypt it</a>");
		
		langs.put("bookmarklet.note", "Our bookmarklets let you quickly comment or share from any web page：");
		langs.put("ie.note", "Right click the links below, choose \"Add to favorites\" in the popup menu.");
		langs.put("comment.to.freebird", "Comment to FreeBird");
		langs.put("share.to.freebird", "Share to FreeBird");
		
		langs.put("ff.note", "Right click the links below, choose \"Bookmark this link\" in the popup menu.");
		langs.put("other.browser", "Other browser");
		langs.put("add.bookmark", "Add bookmark");
		langs.put("bookmark.name", "Name");
		langs.put("bookmark.addr", "Address");
		
		langs.put("settings.note", "Note: This will modify ARDOR account name and description ");
		langs.put("api.not.ok", "Connecting to data port, be sure that ardor-client (from https://ardorplatform.org/) is running.");
		map.put("en", Collections.unmodifiableMap(langs));
		
		// The outer map is frozen last, after both tables are in place, which makes instance
		// read-only at both levels. It is assigned exactly once, during class initialization.
		instance = Collections.unmodifiableMap(map);
	}
}
