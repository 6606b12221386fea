/*
 * Registers data binding for the single item_environment layout under internal id 1.
 * collectDependencies chains in the base adapters mapper so that its bindings are found too.
 */
package com.jalvatro;

import android.util.SparseIntArray;

import androidx.databinding.DataBinderMapper;

import com.resortscasino.pro.R;

import java.util.ArrayList;
import java.util.List;

public class DataBinderMapperImpl extends DataBinderMapper {

  private static final SparseIntArray LAYOUT_IDS = new SparseIntArray(1);

  static {
    LAYOUT_IDS.put(R.layout.item_environment, 1);
  }

  @Override
  public List<DataBinderMapper> collectDependencies() {
    ArrayList<DataBinderMapper> result = new ArrayList<DataBinderMapper>(1);
    result.add(new androidx.databinding.library.baseAdapters.DataBinderMapperImpl());
    return result;
  }
}
