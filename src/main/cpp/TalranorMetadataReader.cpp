// Native half of com.Talranor.TalranorMetadataReader.TalranorMetadataReader: reads a file's tags
// and audio properties, and its embedded cover picture, with TagLib.

#include <jni.h>

#include <string>

#include <taglib/aifffile.h>
#include <taglib/attachedpictureframe.h>
#include <taglib/fileref.h>
#include <taglib/flacfile.h>
#include <taglib/id3v2tag.h>
#include <taglib/mp4file.h>
#include <taglib/mpegfile.h>
#include <taglib/tpropertymap.h>
#include <taglib/vorbisfile.h>
#include <taglib/wavfile.h>
#include <taglib/xiphcomment.h>

namespace {

std::string pathOf(JNIEnv *env, jstring jpath) {
    const char *chars = env->GetStringUTFChars(jpath, nullptr);
    std::string path(chars);
    env->ReleaseStringUTFChars(jpath, chars);
    return path;
}

// The first value of the first key that the file has, or "".
std::string property(const TagLib::PropertyMap &map, const char *key, const char *other = nullptr) {
    for (const char *k : {key, other}) {
        if (!k) continue;
        TagLib::PropertyMap::ConstIterator it = map.find(k);
        if (it != map.end() && !it->second.isEmpty()) return it->second.front().to8Bit(true);
    }
    return "";
}

std::string number(int value) {
    return value > 0 ? std::to_string(value) : "";
}

std::string extensionOf(const std::string &path) {
    std::string::size_type slash = path.find_last_of('/');
    std::string::size_type dot = path.find_last_of('.');
    if (dot == std::string::npos || (slash != std::string::npos && dot < slash)) return "";
    return path.substr(dot + 1);
}

TagLib::ByteVector frontCover(TagLib::ID3v2::Tag *tag) {
    if (!tag) return TagLib::ByteVector();
    const TagLib::ID3v2::FrameList &frames = tag->frameListMap()["APIC"];
    TagLib::ByteVector any;
    for (TagLib::ID3v2::Frame *frame : frames) {
        auto *picture = dynamic_cast<TagLib::ID3v2::AttachedPictureFrame *>(frame);
        if (!picture) continue;
        if (picture->type() == TagLib::ID3v2::AttachedPictureFrame::FrontCover) return picture->picture();
        if (any.isEmpty()) any = picture->picture();
    }
    return any;
}

TagLib::ByteVector frontCover(const TagLib::List<TagLib::FLAC::Picture *> &pictures) {
    TagLib::ByteVector any;
    for (TagLib::FLAC::Picture *picture : pictures) {
        if (picture->type() == TagLib::FLAC::Picture::FrontCover) return picture->data();
        if (any.isEmpty()) any = picture->data();
    }
    return any;
}

TagLib::ByteVector artworkOf(TagLib::File *file) {
    if (auto *mpeg = dynamic_cast<TagLib::MPEG::File *>(file)) return frontCover(mpeg->ID3v2Tag());
    if (auto *wav = dynamic_cast<TagLib::RIFF::WAV::File *>(file)) return frontCover(wav->ID3v2Tag());
    if (auto *aiff = dynamic_cast<TagLib::RIFF::AIFF::File *>(file)) return frontCover(aiff->tag());
    if (auto *flac = dynamic_cast<TagLib::FLAC::File *>(file)) {
        TagLib::ByteVector cover = frontCover(flac->pictureList());
        if (cover.isEmpty() && flac->xiphComment()) cover = frontCover(flac->xiphComment()->pictureList());
        return cover;
    }
    if (auto *vorbis = dynamic_cast<TagLib::Ogg::Vorbis::File *>(file)) {
        if (vorbis->tag()) return frontCover(vorbis->tag()->pictureList());
    }
    if (auto *mp4 = dynamic_cast<TagLib::MP4::File *>(file)) {
        if (mp4->tag() && mp4->tag()->contains("covr")) {
            TagLib::MP4::CoverArtList covers = mp4->tag()->item("covr").toCoverArtList();
            if (!covers.isEmpty()) return covers.front().data();
        }
    }
    return TagLib::ByteVector();
}

}  // namespace

extern "C" JNIEXPORT jobjectArray JNICALL
Java_com_Talranor_TalranorMetadataReader_TalranorMetadataReader_nativeMetadataOfPath(JNIEnv *env, jobject, jstring jpath) {
    std::string path = pathOf(env, jpath);
    std::string values[17];
    values[9] = extensionOf(path);

    TagLib::FileRef ref(path.c_str());
    if (!ref.isNull()) {
        TagLib::PropertyMap map = ref.file()->properties();
        values[0] = property(map, "ALBUM");
        values[1] = property(map, "ALBUMARTIST");
        values[2] = property(map, "ARTIST");
        values[4] = property(map, "BPM");
        values[5] = property(map, "COMMENT");
        values[6] = property(map, "COMPOSER");
        values[7] = property(map, "DISCNUMBER");
        values[10] = property(map, "GENRE");
        values[12] = property(map, "TITLE");
        values[13] = property(map, "DISCTOTAL", "TOTALDISCS");
        values[14] = property(map, "TRACKTOTAL", "TOTALTRACKS");
        values[15] = property(map, "TRACKNUMBER");
        values[16] = property(map, "DATE");
        if (TagLib::AudioProperties *audio = ref.audioProperties()) {
            values[3] = number(audio->bitrate() * 1000);
            values[8] = number(audio->lengthInSeconds());
            values[11] = number(audio->sampleRate());
        }
    }

    jobjectArray result = env->NewObjectArray(17, env->FindClass("java/lang/String"), nullptr);
    for (int i = 0; i < 17; i++) {
        jstring value = env->NewStringUTF(values[i].c_str());
        env->SetObjectArrayElement(result, i, value);
        env->DeleteLocalRef(value);
    }
    return result;
}

extern "C" JNIEXPORT jbyteArray JNICALL
Java_com_Talranor_TalranorMetadataReader_TalranorMetadataReader_nativeArtworkOfPath(JNIEnv *env, jobject, jstring jpath) {
    std::string path = pathOf(env, jpath);
    TagLib::ByteVector artwork;
    TagLib::FileRef ref(path.c_str(), false);
    if (!ref.isNull()) artwork = artworkOf(ref.file());

    jbyteArray result = env->NewByteArray(artwork.size());
    if (artwork.size() > 0) env->SetByteArrayRegion(result, 0, artwork.size(), reinterpret_cast<const jbyte *>(artwork.data()));
    return result;
}
