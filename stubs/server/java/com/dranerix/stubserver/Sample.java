package com.dranerix.stubserver;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The little sample data the server stand-in starts with (and {@link StubServer#reset()} puts
 * back). Users: test/test123 and genshu/genshu. The charts are those of the app's res/raw/chart
 * (read from that script: same ids, types, names, descriptions, scores and likes), each with two
 * notes, the second of an even id with a note image; chart 102 has three, one with a note image
 * and a "callphone" note.
 */
final class Sample {

	private Sample() {
	}

	/** The values of each "INSERT INTO chart" line of the app's res/raw/chart, in order. */
	private static List<List<String>> appCharts() {
		Pattern value = Pattern.compile("'((?:[^']|'')*)'|([^,\\s()]+)");
		List<List<String>> rows = new ArrayList<>();
		try {
			for (String line : Files.readAllLines(Paths.get("res", "raw", "chart"), StandardCharsets.UTF_8)) {
				if (!line.startsWith("INSERT INTO chart ")) continue;
				Matcher m = value.matcher(line.substring(line.indexOf(" VALUES ") + 8));
				List<String> row = new ArrayList<>();
				while (m.find()) row.add(m.group(1) != null ? m.group(1).replace("''", "'") : m.group(2));
				rows.add(row);
			}
		} catch (IOException e) {
			throw new UncheckedIOException("the stand-in reads its charts from res/raw/chart", e);
		}
		return rows;
	}

	static void seed(Store db) {
		StubServer s = new StubServer(db, 0, false);

		s.addUser("test", "test123");
		s.addUser("genshu", "genshu");

		s.addNotice("test", "欢迎使用根叔的云图！");
		s.addNotice("test", "云图库已更新，新增 OSPF 与 BGP 云图。");
		s.addLetter("test", "你好，你的问题已经回复，请查看云图详情。", false);
		s.addLetter("test", "本周六有线下技术交流会，欢迎参加。", true);
		s.addLetter("test", "你收藏的 BGP 云图有了新的星注。", true);

		// the app's own catalogue: chart_id, type1_id, type2_id, create_time, chart_name, chart_desc,
		// chart_score, chart_zan, chart_file of every chart that res/raw/chart ships
		for (List<String> c : appCharts()) {
			int id = Integer.parseInt(c.get(0));
			s.addChart(id, Integer.parseInt(c.get(1)), Integer.parseInt(c.get(2)), c.get(4), c.get(5),
					Double.parseDouble(c.get(6)), Integer.parseInt(c.get(7)), c.get(8));
			if (id == 102) {
				s.addNote(102, 60, 80, 200, 120, "<p>区域 0 是骨干区域，其他区域都必须与它相连。</p>");
				s.addNote(102, 320, 200, 220, 140,
						"<p>虚链路穿过非骨干区域，把远端区域接回区域 0。</p><img src=\"replace_note_image_path/chart_102_n2.png\">",
						"chart_102_n2.png");
				s.addNote(102, 600, 450, 150, 100, "<p>看不懂？<a href=\"callphone\">打电话问根叔</a></p>");
			} else {
				s.addNote(id, 40 + id / 5, 60, 240, 150, "<p>" + c.get(4) + "：要点一。</p>");
				String image = id % 2 == 0 ? "chart_" + id + "_n2.png" : "";
				s.addNote(id, 420, 300 + id / 10, 260, 160, "<p>" + c.get(4) + "：要点二。" + c.get(5) + "</p>"
						+ (image.isEmpty() ? "" : "<img src=\"replace_note_image_path/" + image + "\">"), image);
			}
		}

		for (int n = 1; n <= 5; n++) s.setBanner(n, "Genshu ad " + n);

		int day1 = s.addHundredDay("百日维新 第一季", "day1.png");
		s.addDayBook(day1, "第一天 从 ping 开始", "day1_b1.png", "day1_b1.zip", "ping 是最常用的连通性测试命令。\n它发送 ICMP 回显请求。");
		s.addDayBook(day1, "第二天 traceroute", "day1_b2.png", "day1_b2.zip", "traceroute 逐跳显示到目的地的路径。");
		s.addDayBook(day1, "第三天 ARP", "day1_b3.png", "day1_b3.zip", "ARP 把 IP 地址解析为 MAC 地址。");
		int day2 = s.addHundredDay("百日维新 第二季", "day2.png");
		s.addDayBook(day2, "第一天 静态路由", "day2_b1.png", "day2_b1.zip", "静态路由由管理员手工配置。");
		s.addDayBook(day2, "第二天 默认路由", "day2_b2.png", "day2_b2.zip", "默认路由匹配所有目的地址。");
		s.addNetBugBook("网络大爬虫 第一期", "netbug1.png", "netbug1.zip", "本期介绍广播风暴的排查。");
		s.addNetBugBook("网络大爬虫 第二期", "netbug2.png", "netbug2.zip", "本期介绍环路与 STP。");
		s.addNetBugBook("网络大爬虫 第三期", "netbug3.png", "netbug3.zip", "本期介绍 DHCP 故障。");

		for (int cat = 1; cat <= 7; cat++) {
			s.addAdvice(cat, "建议 " + cat + "-1", "第 " + cat + " 类的第一条建议：先看日志再动手。", cat == 1);
			s.addAdvice(cat, "建议 " + cat + "-2", "第 " + cat + " 类的第二条建议：变更前先备份配置。", cat == 2);
		}

		String[][] configs = {
				{ "OSPF 基本配置", "cfg_ospf.txt", "router ospf 1\n network 10.0.0.0 0.0.0.255 area 0\n" },
				{ "VLAN 基本配置", "cfg_vlan.txt", "vlan 10\n name office\ninterface g0/1\n switchport access vlan 10\n" },
				{ "NAT 配置", "cfg_nat.txt", "ip nat inside source list 1 interface g0/0 overload\n" },
				{ "ACL 配置", "cfg_acl.txt", "access-list 101 permit tcp any host 10.0.0.1 eq 80\n" },
				{ "SNMP 配置", "cfg_snmp.txt", "snmp-server community public RO\n" },
				{ "SSH 配置", "cfg_ssh.txt", "ip ssh version 2\nline vty 0 4\n transport input ssh\n" } };
		for (int i = 0; i < configs.length; i++) {
			s.addConfig(i + 1, configs[i][0], "典型配置示例：" + configs[i][0], configs[i][1], configs[i][2]);
		}

		String[][] commands = { { "show ip route", "查看路由表" }, { "show interfaces", "查看接口状态" },
				{ "show vlan brief", "查看 VLAN" }, { "show running-config", "查看当前配置" },
				{ "debug ip packet", "调试 IP 报文（慎用）" } };
		for (int i = 0; i < commands.length; i++) s.addCommand(i + 1, commands[i][0], commands[i][1]);

		s.addDeviceLog("%LINK-3-UPDOWN: Interface GigabitEthernet0/1, changed state to down", "接口物理状态变为 down",
				"检查网线与对端设备");
		s.addDeviceLog("%LINEPROTO-5-UPDOWN: Line protocol on Interface Vlan1, changed state to up", "接口协议状态变为 up",
				"无需处理");
		s.addDeviceLog("%OSPF-5-ADJCHG: Process 1, Nbr 10.0.0.2 on Gi0/0 from FULL to DOWN", "OSPF 邻居关系断开",
				"检查链路与 hello/dead 计时器");
		s.addDeviceLog("%SYS-5-CONFIG_I: Configured from console by admin", "设备配置被修改", "核对变更记录");
		s.addDeviceLog("%SPANTREE-2-LOOPGUARD_BLOCK: Loop guard blocking port Gi0/2", "环路保护阻塞了端口",
				"检查是否存在单向链路");

		s.addFavorite("test", "ml", 1);
		s.addFavorite("test", "zhg", 1);

		s.addGift("根叔签名版《网络百日维新》", 500);
		s.addGift("云图 T 恤", 300);
		s.addGift("网线钳", 200);

		s.setLatestVersion(1, Routes.BASE + "download/genshu.apk");
	}
}
