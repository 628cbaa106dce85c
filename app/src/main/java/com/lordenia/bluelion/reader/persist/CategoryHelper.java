/*
 * Builds the article category list, the news module list and three maps from category or module
 * code to drawable resource id, all from string-array resources. One shared instance is created
 * lazily, and its constructor fills the three public maps up front, so later readers only do map
 * lookups. Name and code arrays are paired by index. Icon drawables are found by joining a prefix
 * to each code and resolving that name at run time.
 */
package com.lordenia.bluelion.reader.persist;

import android.content.Context;

import com.lordenia.bluelion.reader.api.model.Category;
import com.lordenia.bluelion.reader.api.model.NewsModule;
import com.lordenia.bluelion.reading.xihudushu.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CategoryHelper {
	private static CategoryHelper categoryHelper = null;
	public Map<String, Integer> categoryIcons;
	public Map<String, Integer> categoryGrayIcons;
	public Map<String, Integer> newsModuleIcons;
	private Context context = null;
	
	/**
	 * Not synchronized. The first caller's context is kept for the life of the instance, and
	 * contexts passed on later calls are ignored.
	 */
	public static CategoryHelper getInstence(Context context){
		
		if(categoryHelper == null){
			categoryHelper = new CategoryHelper(context);
		}
		
		return categoryHelper;
	}
	
	public CategoryHelper(Context context){
		this.context = context;
		this.categoryIcons = buildCategoriesIcons();
		this.categoryGrayIcons = buildCategoriesGrayIcons();
		this.newsModuleIcons = buildNewsModulesGrayIcon();
	}
	
	private Category buildCategory(String categoryName,
			String categoryCode) {
		Category category = new Category();
		category.code = categoryCode;
		category.name = categoryName;
		return category;
	}
	
	/**
	 * 生成本地预设的分类
	 */
	public List<Category> buildLocalCategories() {
		List<Category> localCategories = new ArrayList<Category>();
		
		String[] categoriesName = context.getResources().getStringArray(
				R.array.article_categories_name);
		String[] categoriesCode = context.getResources().getStringArray(
				R.array.article_categories_code);
		// "all" is added before the resource entries and "favorite" after them, so these two
		// entries bound the list even when the arrays are empty.
		localCategories.add(buildCategory(context.getString(R.string.category_all),
				"all"));
		// The loop runs to the name array's length, so the code array must hold at least as many
		// entries or indexing throws.
		for (int i = 0; i < categoriesName.length; i++) {
			localCategories.add(buildCategory(categoriesName[i],
					categoriesCode[i]));
		}
		localCategories.add(buildCategory(
				context.getString(R.string.category_fav),
				"favorite"));
		
		return localCategories;
	}
	
	/**
	 * 生成分类对应的icons
	 */
	public Map<String, Integer> buildCategoriesIcons() {
		Map<String, Integer> categoryIcons = new HashMap<String, Integer>();

		String[] categoriesCode = context.getResources().getStringArray(
				R.array.article_categories_code);

		for (int i = 0; i < categoriesCode.length; i++) {
			// For a code c this resolves the drawable named category_c. getIdentifier returns 0
			// when no such drawable exists, so a missing icon gives id 0 rather than an error.
			categoryIcons
					.put(categoriesCode[i],
						context.getResources()
						.getIdentifier("category_" + categoriesCode[i], "drawable",
									context.getPackageName()));
		}
		// favorite is not in the code array, so its icon is set directly.
		categoryIcons.put("favorite", R.drawable.category_fav);

		return categoryIcons;
	}

	/**
	 * 生成分类灰色对应的icons
	 */
	public Map<String, Integer> buildCategoriesGrayIcons() {
		Map<String, Integer> categoryGrayIcons = new HashMap<String, Integer>();

		String[] categoriesCode = context.getResources().getStringArray(
				R.array.article_categories_code);

		// This is put before the loop, so a code named all in the array would overwrite this
		// entry.
		categoryGrayIcons.put("all",
				R.drawable.drop_down_box_all);
		for (int i = 0; i < categoriesCode.length; i++) {
			categoryGrayIcons.put(categoriesCode[i], context
							.getResources()
							.getIdentifier("drop_down_box_" + categoriesCode[i],
									"drawable", context.getPackageName()));
		}
		categoryGrayIcons.put("favorite",
				R.drawable.drop_down_box_favorite);
		
		return categoryGrayIcons;
	}
	
	/**
	 * 生成情报分类灰色对应的icons
	 */
	public Map<String, Integer> buildNewsModulesGrayIcon() {
		Map<String, Integer> newsModulesGrayIcons = new HashMap<String, Integer>();

		String[] newsModulesCode = context.getResources().getStringArray(
				R.array.news_modules_code);

		// Upper-case ALL matches the code of the leading entry in getAllModules, unlike the
		// lower-case all used in the category maps.
		newsModulesGrayIcons.put("ALL",
				R.drawable.drop_down_box_all);
		for (int i = 0; i < newsModulesCode.length; i++) {
			newsModulesGrayIcons.put(newsModulesCode[i], context
							.getResources()
							.getIdentifier("drop_down_box_" + newsModulesCode[i],
									"drawable", context.getPackageName()));
		}
		
		return newsModulesGrayIcons;
	}
	
	public List<NewsModule> getAllModules() {
		List<NewsModule> allModules = new ArrayList<NewsModule>();

		String[] newsModulesName = context.getResources().getStringArray(
				R.array.news_modules_name);

		String[] newsModulesCode = context.getResources().getStringArray(
				R.array.news_modules_code);

		// Leading catch-all entry whose code ALL has an icon in newsModuleIcons.
		allModules.add(new NewsModule("所有分类", "ALL"));

		for (int i = 0; i < newsModulesName.length; i++) {
			allModules.add(new NewsModule(newsModulesName[i],
					newsModulesCode[i]));
		}

		return allModules;
	}

}
