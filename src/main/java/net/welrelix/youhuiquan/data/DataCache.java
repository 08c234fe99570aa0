/*
 * Holds process-wide state as static fields: cached section, article and favorite collections,
 * plus shared executors. addFavorite and removeFavorite keep pending add and remove lists, so
 * adding and then removing the same favorite cancels out instead of recording both. Each of these
 * two methods does nothing until its target list has been assigned by other code.
 */
package net.welrelix.youhuiquan.data;

import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.welrelix.youhuiquan.vo.Article;
import net.welrelix.youhuiquan.vo.Favorite;
import net.welrelix.youhuiquan.vo.Section;

public class DataCache {
	
	private static ExecutorService dbes;
	public static final ExecutorService es = Executors.newFixedThreadPool(5);
	public static final ExecutorService xmles = Executors.newSingleThreadExecutor();
	
	public static List<Section> sectionList;
	public static List<Article> articleList;
	public static List<Article> printList;
	public static Set<Article> favoriteSet;//所有优惠券
	public static Set<Section> downloadList;
	public static List<Favorite> favoriteRemoveList;//需要删除的优惠券
	public static List<Favorite> favoriteAddList;//需要添加的收藏
	public static List<Favorite> favoriteList;//需要添加的整理
	public static List<Favorite> allFavorite;//全部收藏
	
	/**
	 * Created on first call. Having one thread makes database tasks run one at a time, in
	 * submission order.
	 */
	public static ExecutorService getDbes() {
		if (dbes==null) {
			dbes = Executors.newSingleThreadExecutor();
		}
		return dbes;
	}
	/**
	 * 	添加收藏时调用
	 * */
	public static void addFavorite(Favorite favorite){
		if (favoriteAddList==null) {
			return;
		}
		// contains and remove rely on Favorite's equals. Example: removeFavorite(f) puts f in the
		// remove list, then addFavorite(f) takes it out again, leaving both lists without f.
		if (favoriteRemoveList!=null&&favoriteRemoveList.contains(favorite)) {
			favoriteRemoveList.remove(favorite);
		}else {
			favoriteAddList.add(favorite);
		}
	}
	/**
	 * 	取消收藏时调用
	 * */
	public static void removeFavorite(Favorite favorite){
		if (favoriteRemoveList==null) {
			return;
		}
		if (favoriteAddList!=null&&favoriteAddList.contains(favorite)) {
			favoriteAddList.remove(favorite);
		}else {
			favoriteRemoveList.add(favorite);
		}
	}
}
