/*
 * Declares Retrofit GET requests that return raw, unparsed response bodies for list data, episode
 * content and PNG or background images. List and image requests send a header named x, and episode
 * requests send a header named token. Each request has a twin that puts a lang path segment first.
 * Episode requests are streamed, and their overloads that take a Range header fetch part of an
 * episode.
 */
package com.zalvatra.player.api

import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.Path
import retrofit2.http.Streaming

interface VideoService {
    /**
     * Retrofit URL-encodes path values by default, so a slash inside endpoint is encoded rather
     * than adding a path level.
     */
    @GET("list/{endpoint}")
    fun getObjects(@Path("endpoint") endpoint: String, @Header("x") x: String): Call<ResponseBody>

    @GET("v2/episodes/{episode_id}")
    @Streaming
    fun getEpisode(@Path("episode_id") episodeId: String, @Header("token") token: String): Call<ResponseBody>

    /**
     * The Range value is sent verbatim; for example "bytes=1000-" asks for everything from byte
     * 1000 on, and a server that honours it answers 206.
     */
    @GET("v2/episodes/{episode_id}")
    @Streaming
    fun getEpisode(@Path("episode_id") episodeId: String, @Header("token") token: String, @Header("Range") range: String): Call<ResponseBody>

    @GET("list/{lang}/{endpoint}")
    fun getObjectsWithLang(@Path("lang") lang: String, @Path("endpoint") endpoint: String, @Header("x") x: String): Call<ResponseBody>

    @GET("v2/episodes/{lang}/{episode_id}")
    @Streaming
    fun getEpisodeWithLang(@Path("lang") lang: String, @Path("episode_id") episodeId: String, @Header("token") token: String): Call<ResponseBody>

    @GET("v2/episodes/{lang}/{episode_id}")
    @Streaming
    fun getEpisodeWithLang(@Path("lang") lang: String, @Path("episode_id") episodeId: String, @Header("token") token: String, @Header("Range") range: String): Call<ResponseBody>

    @GET("list/pic/bg/{imageName}")
    fun getEpisodeImage(@Header("x") x: String, @Path("imageName") imageName: String): Call<ResponseBody>

    @GET("list/{lang}/pic/bg/{imageName}")
    fun getEpisodeImageWithLang(@Path("lang") lang: String, @Header("x") x: String, @Path("imageName") imageName: String): Call<ResponseBody>

    /**
     * The .png suffix is fixed in the path, so imageName must omit it: "a" requests
     * list/pic/object/icon/a.png.
     */
    @GET("list/pic/object/icon/{imageName}.png")
    fun getObjectIcon(@Header("x") x: String, @Path("imageName") imageName: String): Call<ResponseBody>

    @GET("list/{lang}/pic/object/icon/{imageName}.png")
    fun getObjectIconWithLang(@Path("lang") lang: String, @Header("x") x: String, @Path("imageName") imageName: String): Call<ResponseBody>

    @GET("list/pic/object/video/{imageName}.png")
    fun getObjectImage(@Header("x") x: String, @Path("imageName") imageName: String): Call<ResponseBody>

    @GET("list/{lang}/pic/object/video/{imageName}.png")
    fun getObjectImageWithLang(@Path("lang") lang: String, @Header("x") x: String, @Path("imageName") imageName: String): Call<ResponseBody>
}
