/*
 * Loads user roles through the cache loader base class, turning JSON from a stream or a string
 * into an MPUserRoleCollection. The cache file path is built from the cache directory and a key
 * suffix. setKey replaces both, so a new token points to a different cache file.
 */
package com.quadarix.core;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.JsonIOException;
import com.google.gson.JsonSyntaxException;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

final class UserRolesLoader extends AbstractCacheLoader
{
  UserRolesLoader(@NonNull final WeakReference<Context> clientReference, @NonNull final String baseUrl, @NonNull final String authToken)
  {
    super(clientReference, baseUrl, authToken);
    this.useCompositeKey = true;
    this.errorCode = 1039;
    // Built from keySuffix as the base constructor left it. setKey rebuilds the path from a new
    // token.
    this.fileName = PathUtils.buildPath(this.cacheDir, this.keySuffix);
  }

  @Override
  protected void startLoading(LoadCallback task)
  {
    load(fileName, task);
  }

  @Nullable
  @Override
  protected Object parse(InputStream inputStream) throws IOException, JsonIOException, JsonSyntaxException
  {
    // The type token gives the parser the list's generic element type. Both parse methods wrap the
    // parsed list in the same kind of collection.
    ArrayList<MPUserRole> userGroupList = (ArrayList<MPUserRole>) MPJsonParser.parse(inputStream, new UserRoleListTypeToken().getType());
    return new MPUserRoleCollection(userGroupList);
  }

  protected void setKey(@NonNull String authToken)
  {
    this.keySuffix = authToken;
    this.fileName = PathUtils.buildPath(this.cacheDir, authToken);
  }

  @Nullable
  @Override
  protected Object parseText(String jsonString) throws IOException, JsonIOException, JsonSyntaxException
  {
    ArrayList<MPUserRole> userGroupList = (ArrayList<MPUserRole>) MPJsonParser.parse(jsonString, new UserRoleListTypeToken().getType());
    return new MPUserRoleCollection(userGroupList);
  }
}
