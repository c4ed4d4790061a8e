package com.lorrabex.scan.mvp.model.entity;

import java.util.List;

/**
 * One page of a paged list from the server: the page's items, the number of pages and which page this is
 * (counted from 1).
 */
public class Pagelist<T> {

    public List<T> list;
    public int pages;
    public int pageNum;
}
